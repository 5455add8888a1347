// Stand-in for the host's part of a data upgrade: looks the service named in args[0] up and runs it.
package kd.bos.service.upgrade;

import kd.taxc.tcsd.servicehelper.ServiceFactory;

public class UpgradeRunner {
    public static void main(String[] args) {
        IUpgradeService service = (IUpgradeService) ServiceFactory.getService(args[0]);
        UpgradeResult result = service.beforeExecuteSqlWithResult("", "", "taxc", "");
        System.out.println("success: " + result.isSuccess());
        System.out.println("log:\n" + result.getLog());
        System.out.println("error info:\n" + result.getErrorInfo());
    }
}
