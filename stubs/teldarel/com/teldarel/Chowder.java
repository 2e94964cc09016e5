/*
 * Stand-in for the com.teldarel M-Pesa payment library's Chowder, written for this app from
 * its callers (DepositCashActivity), not from the library's code. The real library is a
 * billing service and cannot be had here, so this one always answers "unpaid": no
 * subscription is ever valid, and every payment or status check ends in
 * PaymentListener.onPaymentFailure, posted to the main thread.
 */
package com.teldarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teldarel.data.Subscription;
import com.teldarel.interfaces.PaymentListener;

import java.util.ArrayList;

/** Entry point of the payment library: payments, status checks and subscriptions. */
public class Chowder {

    static final String STATUS_NOT_COMPLETED = "Payment not completed";
    static final String DESCRIPTION_UNAVAILABLE =
            "The M-Pesa payment service is not available in this build";

    private final String paybill;
    private final PaymentListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Chowder(Context context, String paybill, String passkey, PaymentListener listener) {
        this.paybill = paybill;
        this.listener = listener;
    }

    /** Starts a payment; always ends in onPaymentFailure. */
    public void processPayment(String amount, String phone, String productId) {
        postFailure(paybill, phone, amount);
    }

    /** Asks for a transaction's status; always ends in onPaymentFailure. */
    public void checkTransactionStatus(String paybill, String transactionId) {
        postFailure(paybill, "", "");
    }

    /** No subscription is valid. */
    public boolean checkSubscription(String productId) {
        return false;
    }

    /** No subscription is valid, so the list is empty. */
    public ArrayList<Subscription> checkAllSubscriptions() {
        return new ArrayList<Subscription>();
    }

    /** Nothing is paid, so nothing is recorded. */
    public void subscribeForProduct(String productId, int period) {
        // unpaid: no subscription becomes valid
    }

    private void postFailure(final String merchantId, final String msisdn, final String amount) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentFailure(merchantId, msisdn, amount, STATUS_NOT_COMPLETED, DESCRIPTION_UNAVAILABLE);
            }
        });
    }
}
