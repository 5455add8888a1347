/*
 * Checks that ServiceFactory returns one shared instance for each service name, and that an
 * unknown name throws a RuntimeException whose message contains that name.
 */
package kd.taxc.tcsd.servicehelper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {
    @Test
    void lookup() {
        assertSame(ServiceFactory.getService("YhsRuleEntryUpgradeService"), ServiceFactory.getService("YhsRuleEntryUpgradeService"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"));
    }
}
