/*
 * Payment hook initialised with the MIDlet, then asked to pay a price with a code and id.
 */
package core.engine.pay;

import javax.microedition.midlet.MIDlet;

public interface PayService {
    void init(MIDlet midlet);

    void pay(int price, String code, String id);
}
