/*
 * STAND-IN for the browser's JavaScript bridge, netscape.javascript.JSObject of the browser's Java
 * plug-in. No browser with a Java plug-in can be had, and none is rebuilt here: getWindow answers a
 * window only when the system property navigator.appName is set (with navigator.appVersion and
 * window.name), otherwise it throws JSException as a page without JavaScript would. eval prints the
 * script to standard output and returns null, since no script engine runs here.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Hashtable;

public class JSObject {
    private Hashtable members = new Hashtable();

    public static JSObject getWindow(Applet applet) throws JSException {
        String appName = System.getProperty("navigator.appName");
        if (appName == null)
            throw new JSException("No JavaScript in this page");
        JSObject navigator = new JSObject();
        navigator.put("appName", appName);
        navigator.put("appVersion", System.getProperty("navigator.appVersion", ""));
        JSObject window = new JSObject();
        window.put("name", System.getProperty("window.name", ""));
        window.put("navigator", navigator);
        window.put("window", window);
        return window;
    }

    private void put(String name, Object value) {
        members.put(name, value);
    }

    /**
     * Only the members getWindow puts exist here, whereas a real browser window exposes all of its
     * JavaScript properties.
     */
    public Object getMember(String name) throws JSException {
        return members.get(name);
    }

    public Object eval(String script) throws JSException {
        System.out.println(script);
        return null;
    }
}
