package game;

import javax.microedition.midlet.MIDlet;

import core.engine.pay.PayListener;
import core.engine.pay.PayService;

/** A billing service for tests only: every payment is answered as paid. */
class PaidPayService implements PayService {
    private final PayListener listener;

    PaidPayService(PayListener listener) {
        this.listener = listener;
    }

    public void init(MIDlet midlet) {
    }

    public void pay(int price, String code, String id) {
        new Thread() {
            public void run() {
                listener.handleKey(1);
            }
        }.start();
    }
}
