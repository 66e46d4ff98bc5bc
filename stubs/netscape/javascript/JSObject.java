/*
 * Stand-in for the browser's Java Plug-in class netscape.javascript.JSObject, a host that is not on
 * these machines. It holds only what Medicode calls: getWindow hands back the page's window, and call
 * prints the page function's name and arguments to standard output, as the page would receive them.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        System.out.println("JSObject.call: " + methodName + Arrays.toString(args));
        return null;
    }
}
