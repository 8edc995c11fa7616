/*
 * Callback that receives an integer payment result through handleKey.
 */
package core.engine.pay;

public interface PayListener {
    void handleKey(int result);
}
