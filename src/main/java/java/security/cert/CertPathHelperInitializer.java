/*
 * Runs a one-time hook: it looks up a helper implementation class by name and, if that class
 * exists, calls its no-argument `initialize` method through reflection. The method is looked up
 * and made accessible inside a privileged action, then invoked outside it. A missing class, a
 * missing method, or a failed call is never thrown to the caller; when `certpath` debugging is on,
 * it is only printed to standard output. The static flag is set at the end either way, so
 * `isInitialized` reports that an attempt was made, not that it succeeded.
 */
package java.security.cert;

import com.ibm.misc.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

class CertPathHelperInitializer {
    private static final Debug debug = Debug.getInstance("certpath");
    /**
     * Becomes true only as the last step of `init`, whatever happened before it, and is never
     * reset.
     */
    private static boolean initialized;

    private CertPathHelperInitializer() {
    }

    static void init() {
        Class<?> clazz;
        boolean isClassAvailable = true;
        try {
            // A missing helper class is not an error: `init` skips the reflective call and just
            // marks itself done.
            clazz = Class.forName("java.security.cert.CertPathHelperImpl");
        } catch (ClassNotFoundException cnfe) {
            isClassAvailable = false;
            clazz = null;
        }
        if (isClassAvailable) {
            final Class<?> finalClazz = clazz;
            // The lookup and `setAccessible` run with this class's own privileges, so callers
            // lower on the stack do not need reflection permission.
            Method initMethod = AccessController.doPrivileged(new PrivilegedAction<Method>(){

                public Method run() {
                    Method method = null;
                    try {
                        method = finalClazz.getDeclaredMethod("initialize", new Class<?>[0]);
                        if (method != null) {
                            if (debug != null) {
                                System.out.println("CertPathHelperInitializer.initialize():get initialize method");
                            }
                            method.setAccessible(true);
                        }
                    }
                    catch (NoSuchMethodException nsme) {
                        method = null;
                        if (debug != null) {
                            System.out.println("can not find CertPathHelperImpl.initialize()");
                        }
                    }
                    return method;
                }
            });
            if (initMethod != null) {
                try {
                    // Invoked with a null target, so `initialize` must be static; exceptions it
                    // throws arrive wrapped in InvocationTargetException.
                    initMethod.invoke(null, new Object[0]);
                }
                catch (IllegalAccessException iaex) {
                    if (debug != null) {
                        System.out.println("CertPathHelperInitializer.initialize():" + iaex.toString());
                    }
                }
                catch (InvocationTargetException itex) {
                    if (debug != null) {
                        System.out.println("CertPathHelperInitializer.initialize():" + itex.toString());
                    }
                }
            }
        }
        // Set even when nothing ran, so later callers that check `isInitialized` do not retry the
        // lookup.
        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
