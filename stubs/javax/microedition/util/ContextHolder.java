/*
 * Stand-in for the host helper InGamePromo uses to open its resources.
 * It reads from the MIDlet's own classpath: the class passed in may be a system class (String.class),
 * whose loader cannot see the MIDlet's files, so the context class loader is asked first.
 */
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
    private ContextHolder() {
    }

    public static InputStream getResourceAsStream(Class origin, String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(name) : null;
        if (in == null) {
            in = ContextHolder.class.getClassLoader().getResourceAsStream(name);
        }
        return in;
    }
}
