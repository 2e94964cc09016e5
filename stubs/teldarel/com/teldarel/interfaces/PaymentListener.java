/*
 * Stand-in for the com.teldarel M-Pesa payment library's PaymentListener, written for this
 * app from its callers (DepositCashActivity), not from the library's code. The real library
 * is a billing service and cannot be had here.
 */
package com.teldarel.interfaces;

/** Callbacks of a payment, as DepositCashActivity implements them. */
public interface PaymentListener {

    void onPaymentReady(String returnCode, String processDescription,
                        String merchantTransactionId, String transactionId);

    void onPaymentSuccess(String merchantId, String msisdn, String amount,
                          String mpesaTransactionDate, String mpesaTransactionId,
                          String transactionStatus, String returnCode, String processDescription,
                          String merchantTransactionId, String encParams, String transactionId);

    void onPaymentFailure(String merchantId, String msisdn, String amount,
                          String transactionStatus, String processDescription);
}
