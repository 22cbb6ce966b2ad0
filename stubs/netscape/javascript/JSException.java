/*
 * STAND-IN for the browser's Java plug-in class netscape.javascript.JSException, which no browser
 * here provides. See JSObject.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
