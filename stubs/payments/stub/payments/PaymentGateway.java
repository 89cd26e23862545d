/*
 * Stand-in for the payment gateway's checkout (a billing service, which can't be had here). Every
 * checkout answers UNPAID. Nothing here sets `paid`; only test code may switch it (TestApp.setPaymentsPaid).
 */
package stub.payments;

import java.util.UUID;

public final class PaymentGateway {

    /** The outcome of one checkout. */
    public interface Callback {
        void onPaid(String paymentId);

        void onUnpaid(String reason);
    }

    private static boolean paid;

    private PaymentGateway() {
    }

    /** Charges amount (in hundredths of the currency unit) for the order; answers unpaid unless a test switched it to paid. */
    public static void checkout(long amount, String orderId, Callback callback) {
        if (paid) {
            callback.onPaid("pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        } else {
            callback.onUnpaid("The payment was not completed");
        }
    }
}
