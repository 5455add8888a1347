// Stand-in for the sibling tax library's base of data upgrade services: log lines and error text.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";
    protected static final String SUCCESS_INFO = "upgrade success";
    protected static final String ERROR_INFO = "upgrade failed";

    protected String currentData = "";
    protected StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String text) {
        logs.append(level).append(' ').append(text).append('\n');
        if (ERROR.equals(level)) {
            getLogger().error(text);
        } else {
            getLogger().info(text);
        }
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
