/*
 * Checks how DynoResolver resolves reflective JDK calls from system properties. A property naming
 * a class yields that class as the dynamic call target and the new-instance target. For the AWT
 * exception handler, it also yields a call of the handler's handle(Throwable). Both properties are
 * cleared after each test, so no test sees another's settings.
 */
package selrizo.internal.resolver.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import selrizo.internal.resolver.core.IDynoInfo;
import selrizo.internal.resolver.core.IMethodInvokeInfo;

class DynoResolverTest {
    /** An exception handler as java.awt.EventDispatchThread loads it. */
    public static class Handler {
        public void handle(Throwable t) {
        }
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty("sun.awt.exception.handler");
        System.clearProperty("java.awt.printerjob");
    }

    private IDynoInfo resolve(String type, String method, List params) {
        return new DynoResolver().resolveMethod(type, method, "void", params);
    }

    @Test
    void handleExceptionLoadsTheHandlerNamedByTheProperty() {
        Thread.currentThread().setContextClassLoader(Handler.class.getClassLoader());
        // With the property unset, nothing is resolved and the inventory is zero.
        assertEquals(0, resolve("java.awt.EventDispatchThread", "handleException", List.of("Throwable")).getInventory());

        System.setProperty("sun.awt.exception.handler", Handler.class.getName());
        IDynoInfo info = resolve("java.awt.EventDispatchThread", "handleException", List.of("Throwable"));
        // The first dynamic call info is an array holding only the handler's class name.
        assertArrayEquals(new String[] { Handler.class.getName() }, (String[]) info.getDynoCallInfo().get(0));
        assertArrayEquals(new String[] { Handler.class.getName() }, (String[]) info.getNewInstanceDyno().get(0));
        IMethodInvokeInfo handle = (IMethodInvokeInfo) info.getDynoMethods().get(0);
        assertEquals(List.of(Handler.class.getName()), handle.getTypeInfo());
        assertEquals(List.of("handle"), handle.getMethodInfo());
        // The parameter goes in as the simple name Throwable and comes back fully qualified, as
        // one set per parameter.
        assertEquals(List.of(Set.of("java.lang.Throwable")), handle.getParamInfo());
    }

    @Test
    void getPrinterJobFollowsThePrinterJobProperty() {
        System.setProperty("java.awt.printerjob", Handler.class.getName());
        IDynoInfo info = resolve("java.awt.print.PrinterJob", "getPrinterJob", List.of());
        assertArrayEquals(new String[] { Handler.class.getName() }, (String[]) info.getDynoCallInfo().get(0));
        // getPrinterJob yields exactly one new-instance entry.
        assertEquals(1, info.getNewInstanceDyno().size());
    }

    @Test
    void methodsOfOtherPackagesGiveNothing() {
        System.setProperty("sun.awt.exception.handler", Handler.class.getName());
        // The same names in java.lang, or a different parameter type, give an empty result, so
        // both the declaring type and the signature must match.
        assertEquals(0, resolve("java.lang.EventDispatchThread", "handleException", List.of("Throwable")).getInventory());
        assertEquals(0, resolve("java.awt.EventDispatchThread", "handleException", List.of("Error")).getInventory());
    }
}
