/*
 * Drives the withdrawal, deposit and airtime screens through Robolectric against the test server,
 * then checks the result by asking the server for balances, loans or the mini statement
 * afterwards. Most tests fill fields, click, and then wait for the alert whose title and message
 * report the outcome. Helpers fill a field and return it, so a test can check the field's error
 * afterwards. Balance figures follow from fixed starting data: the main account 0290100001 holds
 * 48500.00 and the loan LN0001 holds 180000.00.
 */
package com.pribezo.nafakasacco;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.base.AnimatedEditTextWidgetsActivity;
import com.pribezo.nafakasacco.base.DepositCashActivity;
import com.pribezo.nafakasacco.base.PurchaseAirtimeActivity;
import com.pribezo.nafakasacco.base.WithdrawalActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash in and out: withdrawal, M-Pesa deposits and their payment callbacks, airtime. */
public class CashTest extends SaccoTest {

    /**
     * The answer lists each account as account:::amount, so tests check a balance with contains on
     * that pair.
     */
    private String balances() throws Exception {
        return ask("Balance", "phone", derivedPhone(), "saccoID", "00029");
    }

    /** Waits for a dialog showing this title whose message holds text. */
    private Dialog awaitAlert(String title, String text) {
        // The title is searched among all texts of the dialog window, but the expected text must
        // be in the dialog message itself. This tells apart alerts that share wording but differ
        // in title, such as "Completed" and "Failed".
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(title)
                && message(dialog()).contains(text));
        return dialog();
    }

    private static String texts(View v) {
        // Walks depth first and puts each TextView's text on its own line, so the contains check
        // in awaitAlert sees every label in the tree.
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    private static EditText field(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        // The field is returned so the caller can read getError after clicking, which is where the
        // screens report validation failures.
        field.setText(text);
        return field;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Running the main looper after the click lets work posted by the click handler finish
        // before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ withdrawal

    private EditText withdraw(String amount) {
        WithdrawalActivity screen = open(WithdrawalActivity.class);
        Spinner account = screen.findViewById(R.id.myAccTransactWithdrawMyPhoneSelAccSpinner);
        // Typing and clicking only happen once the account spinner holds its single entry, so the
        // withdrawal has an account to draw from.
        await(() -> account.getCount() == 1);
        EditText field = field(screen, R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt, amount);
        click(screen, R.id.myAccTransactWithdrawToMyPhoneBtn);
        return field;
    }

    @Test
    public void withdrawalDebitsTheMainAccount() throws Exception {
        withdraw("2000");
        tap(awaitDialog("Do you want to withdraw 2000 from  Ordinary Savings Account"), "Yes");
        awaitAlert("Completed", "withdraw KES 2000.0 from Acc: 0290100001");
        // The balance goes from 48500 to 46500: 48500 minus the 2000 withdrawn, with nothing else
        // deducted.
        assertTrue(balances().contains("0290100001:::46500.00"));
    }

    @Test
    public void withdrawalRefusalsLeaveTheBalance() throws Exception {
        // An amount of 49 fails the local check and shows an error on the field. It never reaches
        // a confirmation dialog.
        assertEquals("Amount should be greater than 50", withdraw("49").getError().toString());
        assertNull(dialog());
        withdraw("80000");
        tap(awaitDialog("Do you want to withdraw 80000"), "Yes");
        // 80000 is refused by the withdrawal limit. After that, 60000 gets past the limit but is
        // more than the 48500 balance, so it fails for insufficient funds.
        awaitAlert("Limit Exceeded", "Amount has exceeded limit of withdrawal.");
        withdraw("60000");
        tap(awaitDialog("Do you want to withdraw 60000"), "Yes");
        awaitAlert("Failed", "You have insufficient funds.");
        // None of the three refused attempts changed the balance, which is still the starting
        // 48500.
        assertTrue(balances().contains("0290100001:::48500.00"));
    }

    @Test
    public void aWithdrawalThatCannotReachTheServerFails() throws Exception {
        withdraw("2000");
        Dialog confirm = awaitDialog("Do you want to withdraw 2000");
        // The server is stopped after the confirmation dialog is already showing, so only the
        // request sent on Yes fails to connect.
        server.stop();
        tap(confirm, "Yes");
        awaitAlert("FAILED", "Could not connect to the server");
    }

    // ------------------------------------------------------------------ deposits

    /** Opens the deposit screen, chooses the radio and checks that only its panel shows. */
    private DepositCashActivity depositWith(int radio, int panel) {
        DepositCashActivity screen = open(DepositCashActivity.class);
        click(screen, radio);
        for (int p : new int[]{R.id.paybillFosa, R.id.paybillBosa, R.id.paybillLoan, R.id.paybillother}) {
            // Each panel must be either VISIBLE or GONE, not INVISIBLE, so hidden panels take up
            // no layout space.
            assertEquals(p == panel ? View.VISIBLE : View.GONE, screen.findViewById(p).getVisibility());
        }
        return screen;
    }

    private void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitSent() {
        awaitAlert("SENT", "Please wait for a pop up from Safaricom and enter your Service PIN.");
    }

    @Test
    public void depositToAFosaAccountCreditsIt() throws Exception {
        DepositCashActivity screen = depositWith(R.id.rdo_fosa, R.id.paybillFosa);
        Spinner accounts = screen.findViewById(R.id.AccFromSPN);
        // The FOSA spinner holds two accounts; position 1 is 0290100002, and 12000 plus 500 gives
        // 12500.
        await(() -> accounts.getCount() == 2);
        pick(accounts, 1);
        field(screen, R.id.etAmount, "500");
        click(screen, R.id.bPay);
        awaitSent();
        assertTrue(balances().contains("0290100002:::12500.00"));
    }

    @Test
    public void depositToBosaCreditsTheChosenAccount() throws Exception {
        DepositCashActivity screen = depositWith(R.id.rdo_bosa, R.id.paybillBosa);
        pick(screen.findViewById(R.id.AccFromBosa), 1);
        field(screen, R.id.etAmountBOSA, "500");
        click(screen, R.id.bBOSA);
        awaitSent();
        // A BOSA deposit is booked to Shares Capital, which goes from 20000 to 20500.
        assertTrue(balances().contains("Shares Capital:::20500.00"));
    }

    @Test
    public void depositToALoanRepaysItButNotBeyondTheBalance() throws Exception {
        DepositCashActivity screen = depositWith(R.id.rdo_loan, R.id.paybillLoan);
        Spinner loans = screen.findViewById(R.id.AccloanSPN);
        await(() -> loans.getCount() == 1);
        // 180001 is one more than the 180000 loan balance. It is refused on the field and no
        // dialog opens.
        EditText amount = field(screen, R.id.etAmountloan, "180001");
        click(screen, R.id.bPayloan);
        assertEquals("Amount is greater than loan", amount.getError().toString());
        assertNull(dialog());
        amount.setText("1000");
        click(screen, R.id.bPayloan);
        awaitSent();
        String loansNow = ask("CurrentLoans", "phone", derivedPhone(), "saccoID", "00029");
        // The 1000 payment lowers LN0001 from 180000 to 179000.
        assertTrue(loansNow, loansNow.contains("LN0001:::Development Loan:::179000.00"));
    }

    @Test
    public void depositToATypedAccountCreditsThatAccount() throws Exception {
        DepositCashActivity screen = depositWith(R.id.rdo_other, R.id.paybillother);
        field(screen, R.id.etaccno, "0290100003");
        field(screen, R.id.etAmountother, "700");
        click(screen, R.id.bPayother);
        awaitSent();
        String peter = "+254722000111";
        // The owner of the typed account is looked up with an identifier generated from that
        // member's phone, not with derivedPhone(). The account goes from 6200 to 6900.
        String balances = ask("Balance", "phone",
                CheckEncryption.generatePassword(peter + ":54321:4321:00029", peter), "saccoID", "00029");
        assertTrue(balances, balances.contains("0290100003:::6900.00"));
    }

    @Test
    public void anAmountThatIsNotANumberIsMarkedOnItsField() {
        assertEquals("Invalid amount", withdraw(".").getError().toString());
        EditText blank = withdraw("   ");
        // An amount made only of spaces counts as empty, not as invalid, so it gets the
        // error_empty message.
        assertEquals(blank.getContext().getString(R.string.error_empty), blank.getError().toString());

        PurchaseAirtimeActivity airtime = airtimeScreen();
        click(airtime, R.id.rdo_myphone);
        EditText mine = field(airtime, R.id.etAmountmyphone, ".");
        click(airtime, R.id.bPurchasemyphone);
        assertEquals("Invalid amount", mine.getError().toString());
        click(airtime, R.id.rdo_other);
        EditText other = field(airtime, R.id.etAmountother, ".");
        // A valid ten-digit phone is given, so the only thing that can make the check fail is the
        // amount.
        field(airtime, R.id.etotherphone, "0722000111");
        click(airtime, R.id.bPurchaseotherphone);
        assertEquals("Invalid amount", other.getError().toString());

        DepositCashActivity deposit = depositWith(R.id.rdo_loan, R.id.paybillLoan);
        Spinner loans = deposit.findViewById(R.id.AccloanSPN);
        await(() -> loans.getCount() == 1);
        // On the loan panel an amount with a fractional part is refused as invalid, and no
        // confirmation dialog opens.
        EditText amount = field(deposit, R.id.etAmountloan, "1000.50");
        click(deposit, R.id.bPayloan);
        assertEquals("Invalid amount", amount.getError().toString());
        assertNull(dialog());
    }

    // ------------------------------------------------------------------ payment library callbacks

    @Test
    public void confirmingAPaymentAsksTheLibraryAndAFailureCanBeRetried() {
        DepositCashActivity screen = open(DepositCashActivity.class);
        click(screen, R.id.bConfirm);
        // Before any payment has been started, confirming shows only a toast and no dialog.
        assertEquals("No previous transaction available", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        // Calls the payment-ready callback directly, as the payment library would.
        screen.onPaymentReady("0", "Accepted", "M1", "TX1");
        tap(awaitDialog("Please wait for a pop up from Safaricom and enter your Bonga PIN."), "Ok");
        click(screen, R.id.bConfirm);
        Dialog failed = awaitAlert("Payment failed", "was not paid");
        field(screen, R.id.etPhoneNumber, "+254712345678");
        field(screen, R.id.etAmount, "100");
        // The retry on Pay reads the phone and amount fields as they stand when it is tapped. This
        // is why +254712345678 appears in the message as 254712345678.
        tap(failed, "Pay");
        awaitAlert("Payment failed", "Ksh.100 was not paid from 254712345678 to PayBill number 804800");
    }

    @Test
    public void aSuccessfulPaymentIsConfirmed() {
        DepositCashActivity screen = open(DepositCashActivity.class);
        screen.onPaymentSuccess("804800", "254712345678", "100", "2025-03-01", "QK12345", "Completed",
                "0", "Done", "M1", "", "TX1");
        // The message takes the amount from the third argument and the payer phone from the
        // second.
        awaitAlert("Payment confirmed", "Ksh.100 has been successfully paid from 254712345678");
    }

    // ------------------------------------------------------------------ airtime

    private PurchaseAirtimeActivity airtimeScreen() {
        // GlobalSettings is static state the airtime screen depends on, so these values are set
        // before open. The name and provider are padded with spaces, as they are when stored from
        // the dashboard.
        GlobalSettings.setMemberaccountNo("0290100001");
        GlobalSettings.setMemberaccountName(" Ordinary Savings Account");
        GlobalSettings.setProviderID("4");
        GlobalSettings.setServiceProviderName(" Safaricom ");
        return open(PurchaseAirtimeActivity.class);
    }

    /** Answers Yes, checks the PIN screen is started for a result, and returns from it with success. */
    private void confirmWithPin(PurchaseAirtimeActivity screen, String question) {
        tap(awaitDialog(question), "Yes");
        ShadowActivity.IntentForResult pin = shadowOf(screen).getNextStartedActivityForResult();
        // The PIN screen must be started for a result. The test then hands back RESULT_OK with
        // keyName success, the same reply thePinScreenReturnsSuccessOnlyForTheRightPin shows the
        // real PIN screen giving.
        assertStarts(AnimatedEditTextWidgetsActivity.class, pin.intent);
        shadowOf(screen).receiveResult(pin.intent, Activity.RESULT_OK, new Intent().putExtra("keyName", "success"));
    }

    private String statement() throws Exception {
        return ask("Ministatement", "phone", derivedPhone(), "saccoID", "00029");
    }

    @Test
    public void airtimeForMyPhoneIsPaidFromTheAccountAfterThePin() throws Exception {
        PurchaseAirtimeActivity screen = airtimeScreen();
        click(screen, R.id.rdo_myphone);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnr_myphone).getVisibility());
        field(screen, R.id.etAmountmyphone, "100");
        click(screen, R.id.bPurchasemyphone);
        confirmWithPin(screen, "Do you want to buy Airtime for 100 from 0290100001");
        awaitAlert("Completed", "purchase Airtime KES 100.0 from Acc: 0290100001");
        // Buying airtime for 100 moves the main account from 48500 to 48400.
        assertTrue(balances().contains("0290100001:::48400.00"));
        // The padded provider name shows up trimmed in the statement line, and the member's own
        // phone is the recipient.
        assertTrue(statement().contains("Airtime Safaricom for +254712345678:::-100.00"));
    }

    @Test
    public void airtimeForAnotherPhoneSendsTheTypedNumberAndRefusesAShortOne() throws Exception {
        PurchaseAirtimeActivity screen = airtimeScreen();
        click(screen, R.id.rdo_other);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnr_other).getVisibility());
        field(screen, R.id.etAmountother, "200");
        field(screen, R.id.etotherphone, "072200011");
        click(screen, R.id.bPurchaseotherphone);
        // 072200011 has only nine digits, so a toast refuses it and no confirmation dialog opens.
        assertEquals("Phone number should be 10 digits", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        field(screen, R.id.etotherphone, "0722000111");
        click(screen, R.id.bPurchaseotherphone);
        confirmWithPin(screen, "Do you want to buy Airtime  200 from 0290100001");
        awaitAlert("Completed", "purchase Airtime KES 200.0 from Acc: 0290100001");
        // The typed 0722000111 is recorded with its leading 0 replaced by +254.
        assertTrue(statement().contains("Airtime Safaricom for +254722000111:::-200.00"));
    }

    @Test
    public void thePinScreenReturnsSuccessOnlyForTheRightPin() {
        AnimatedEditTextWidgetsActivity screen = open(AnimatedEditTextWidgetsActivity.class);
        EditText pin = field(screen, R.id.pinConfirmET, "9999");
        click(screen, R.id.pinConfirmBT);
        // After a wrong PIN the screen stays open and shows the error on the field.
        assertFalse(screen.isFinishing());
        assertEquals("Wrong PIN, try again", pin.getError().toString());
        pin.setText(PIN);
        click(screen, R.id.pinConfirmBT);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("success", shadowOf(screen).getResultIntent().getStringExtra("keyName"));
    }
}
