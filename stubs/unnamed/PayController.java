package unnamed;

/*
 * Stand-in for the SMS billing service (the publisher's PayController, which sent the
 * charge SMS). It sends nothing: begin, confirm, pay and finish do nothing, so the state
 * stays 0 and a payment always ends unpaid, unless a test's own setState call sets it.
 * State: 0 idle, 1 started, 2 confirmed (ServiceThread then calls pay and finish).
 */
public final class PayController {

    private int state;

    static void setState(PayController controller, int state) {
        controller.state = state;
    }

    static int getState(PayController controller) {
        return controller.state;
    }

    static void begin(PayController controller, String serviceId) {
    }

    static void confirm(PayController controller) {
    }

    static void pay(PayController controller, String serviceId, int money, String sgParam) {
    }

    static void finish(PayController controller) {
    }
}
