-- The tables the rule entry upgrade reads and writes, with the columns its SQL names.
create table t_tcsd_rule_yshtpz (fid bigint primary key, ftaxitemid bigint, fsubtaxitem bigint);
create table t_tcsd_rule_cqzysj (fid bigint primary key, ftaxitemid bigint, fsubtaxitem bigint);
create table t_tcsd_rule_zjzb (fid bigint primary key, ftaxitemid bigint);
create table t_tcsd_rule_entry (fentryid bigint primary key, fid bigint, ftable bigint, ffiltercondition varchar, ffconditionjson varchar);
create table t_tcsd_rule_entry_num (fentryid bigint primary key, fid bigint, ftable bigint, ffiltercondition varchar, fconditionjson varchar);
create table t_tpo_tcsd_taxrateentry (fentryid bigint primary key, fid bigint, fnumber varchar);
create table t_tpo_tcsd_bizdef_entry (fentryid bigint primary key, fid bigint, fnumber varchar);
