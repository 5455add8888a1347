/*
 * Resolves a fixed set of upgrade service names to implementation class names, then hands each
 * class name to the platform's type container to get an instance; callers receive a plain Object
 * and must cast it themselves.
 */
package kd.taxc.tcsd.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ServiceFactory {

    private static Log logger = LogFactory.getLog(ServiceFactory.class);

    /**
     * Filled once in the static block and only read afterwards; keys are the names callers pass,
     * and values are fully qualified class names.
     */
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        serviceMap.put("InvoiceTypeUpgradeServiceTcsd",
                "kd.taxc.tcsd.service.impl.upgrade.InvoiceTypeUpgradeService");
        serviceMap.put("DeclareDraftUpgradeServiceTcsd",
                "kd.taxc.tcsd.service.impl.upgrade.DeclareDraftUpgradeService");
        serviceMap.put("InvoiceNameUpgradeService",
                "kd.taxc.tcsd.service.impl.upgrade.InvoiceNameUpgradeService");
        serviceMap.put("RuleDeclareTypeUpgradeService",
                "kd.taxc.tcsd.service.impl.upgrade.RuleDeclareTypeUpgradeService");
        serviceMap.put("TcsdAppendPermItemUpgradeService",
                "kd.taxc.tcsd.service.impl.upgrade.TcsdAppendPermItemUpgradeService");
        serviceMap.put("YhsRuleEntryUpgradeService",
                "kd.taxc.tcsd.service.impl.upgrade.YhsRuleEntryUpgradeService");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails fast with a localized message rather than returning null.
        if (className == null) {
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            // Arguments fill the placeholders in order: service name, then cluster name, then app
            // name.
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_0", "taxc-tcsd-mservice"),
                            serviceName, clusterName, appName));

        }
        // The class is resolved by name at runtime, so a misspelled entry in the map surfaces only
        // here.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
