package core.engine.pay;

import javax.microedition.midlet.MIDlet;

// Stand-in for the outside SMS billing service: every payment is answered as failed.
public class DefaultPayService implements PayService {
    private PayListener listener;

    public DefaultPayService(PayListener listener) {
        this.listener = listener;
    }

    public void init(MIDlet midlet) {
    }

    public void pay(int price, String code, String id) {
        new Thread() {
            public void run() {
                listener.handleKey(-1);
            }
        }.start();
    }

    public void send(String code, String price) {
        pay(0, code, price);
    }
}
