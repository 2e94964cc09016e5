/*
 * Covers the three transfer screens: between the member's own accounts, into BOSA, and to another
 * member's account. Each test drives a screen through account loading, the form and its
 * confirmation dialogs, reads the resulting alert, and checks balances with a direct server call.
 * Starting balances come from the base class's data file. The failing tests show them unchanged:
 * 48500.00 and 12000.00 on the member's two accounts, and 6200.00 on the recipient's. Two tests
 * stop the server between confirmations, so that only the final call fails.
 */
package com.pribezo.nafakasacco;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.base.BackOfficeTransfer;
import com.pribezo.nafakasacco.base.FrontOfficeTransferBTNMyacc;
import com.pribezo.nafakasacco.base.FrontOfficeTransferOTHER;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving money: between the member's own accounts, into BOSA, and to another member. */
public class TransfersTest extends SaccoTest {

    private String janeBalances() throws Exception {
        // The reply lists each account as "account:::balance", which the tests check with
        // contains.
        return ask("Balance", "phone", derivedPhone(), "saccoID", "00029");
    }

    private String peterBalances() throws Exception {
        String peter = "+254722000111";
        // Builds the recipient's phone value the way derivedPhone does for the signed-in member,
        // from the recipient's own phone, code, PIN and id.
        return ask("Balance", "phone", CheckEncryption.generatePassword(peter + ":54321:4321:00029", peter),
                "saccoID", "00029");
    }

    /** Waits for a dialog showing this title whose message holds text. */
    private Dialog awaitAlert(String title, String text) {
        // The title is not in the standard message view, so it is searched for among every text in
        // the dialog's view tree.
        await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(title)
                && message(dialog()).contains(text));
        return dialog();
    }

    private static String texts(View v) {
        // A TextView adds its text and a newline, a ViewGroup adds its children's texts depth
        // first, and any other view adds nothing.
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    private void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling lets the spinner's selection listener run before the form is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** From the first of Jane's accounts to the second, up to the confirmation it returns. */
    private Dialog askTransferBetweenMyAccounts(String amount) {
        FrontOfficeTransferBTNMyacc screen = open(FrontOfficeTransferBTNMyacc.class);
        Spinner from = screen.findViewById(R.id.accFromSPN), to = screen.findViewById(R.id.accToSPN);
        // Both spinners fill from the server's reply; with two accounts each, "from" stays on the
        // first and "to" can take the second.
        await(() -> from.getCount() == 2 && to.getCount() == 2);
        pick(to, 1);
        type(screen.getWindow().getDecorView(), R.id.fundsAmtET, amount);
        screen.findViewById(R.id.transferBT).performClick();
        return awaitDialog("Please Confirm Request");
    }

    private void transferBetweenMyAccounts(String amount) {
        tap(askTransferBetweenMyAccounts(amount), "Confirm");
    }

    @Test
    public void transferBetweenMyAccountsThatCannotReachTheServerFails() {
        Dialog confirm = askTransferBetweenMyAccounts("1500");
        // The server is stopped only after the accounts loaded and the confirmation showed, so
        // only the transfer call itself fails.
        server.stop();
        tap(confirm, "Confirm");
        awaitAlert("Failed", "Unable to reach the server");
    }

    @Test
    public void transferBetweenMyAccountsMovesTheMoney() throws Exception {
        transferBetweenMyAccounts("1500");
        // The amount is shown as a decimal, 1500 as "1500.0", and the double space before the
        // target name is part of the expected text.
        awaitAlert("Completed", "transfer KES 1500.0 from Account 0290100001 to  Holiday Savings Account");
        String balances = janeBalances();
        // 48500.00 minus 1500 leaves 47000.00 on the first account, and 12000.00 plus 1500 gives
        // 13500.00 on the second.
        assertTrue(balances, balances.contains("0290100001:::47000.00") && balances.contains("0290100002:::13500.00"));
    }

    @Test
    public void transferBetweenMyAccountsAboveTheBalanceFails() throws Exception {
        // 99999 is above the 48500.00 balance, so the server refuses and both balances stay as
        // they were.
        transferBetweenMyAccounts("99999");
        awaitAlert("Failed", "transfer KES 99999.0 from Account 0290100001 to  Holiday Savings Account has failed because You have insufficient funds");
        String balances = janeBalances();
        assertTrue(balances, balances.contains("0290100001:::48500.00") && balances.contains("0290100002:::12000.00"));
    }

    @Test
    public void transferToTheSameAccountIsRefused() throws Exception {
        FrontOfficeTransferBTNMyacc screen = open(FrontOfficeTransferBTNMyacc.class);
        Spinner from = screen.findViewById(R.id.accFromSPN), to = screen.findViewById(R.id.accToSPN);
        await(() -> from.getCount() == 2 && to.getCount() == 2);
        // Both spinners sit on the second account, so the screen must refuse with a toast and
        // never ask for confirmation.
        pick(from, 1);
        pick(to, 1);
        type(screen.getWindow().getDecorView(), R.id.fundsAmtET, "1500");
        screen.findViewById(R.id.transferBT).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You cannot transfer funds to the same account"));
        assertNull(dialog());
        assertTrue(janeBalances().contains("0290100002:::12000.00"));
    }

    @Test
    public void transferToBosaCreditsTheChosenAccount() throws Exception {
        BackOfficeTransfer screen = open(BackOfficeTransfer.class);
        TextView from = screen.findViewById(R.id.accFromTV2);
        // The source account is filled in from the server, and the form is used only once it
        // shows.
        await(() -> from.getText().toString().equals("Ordinary Savings Account"));
        pick(screen.findViewById(R.id.toAccSPN), 1);
        type(screen.getWindow().getDecorView(), R.id.AmtET, "2000");
        screen.findViewById(R.id.transferBT).performClick();
        tap(awaitDialog("Please Confirm Request"), "Confirm");
        awaitAlert("SENT", "transfer KSH 2000.0 from Account Ordinary Savings Account to Shares Capital");
        String balances = janeBalances();
        // The 2000 leaves 46500.00 of 48500.00 and raises Shares Capital to 22000.00.
        assertTrue(balances, balances.contains("Shares Capital:::22000.00") && balances.contains("0290100001:::46500.00"));
    }

    private FrontOfficeTransferOTHER transferToOther(String recipient, String amount) {
        FrontOfficeTransferOTHER screen = open(FrontOfficeTransferOTHER.class);
        TextView from = screen.findViewById(R.id.accFromTV);
        await(() -> from.getText().toString().equals("Ordinary Savings Account"));
        type(screen.getWindow().getDecorView(), R.id.accToET, recipient);
        type(screen.getWindow().getDecorView(), R.id.fundsAmtET, amount);
        screen.findViewById(R.id.transferBT).performClick();
        // This first confirmation covers the form. The app then looks up the recipient and shows a
        // second confirmation naming the account holder.
        tap(awaitDialog("Please Confirm Request"), "Confirm");
        return screen;
    }

    @Test
    public void transferToAnotherMemberNamesTheHolderThenMovesTheMoney() throws Exception {
        transferToOther("NS0002", "1000");
        tap(awaitDialog("To account NS0002 A/C Name: Peter Otieno Odhiambo"), "Confirm");
        awaitAlert("success", "transfer KES 1000.0 from Account 0290100001 to NS0002");
        // The 1000 leaves 47500.00 of 48500.00 and lifts the recipient's account from 6200.00 to
        // 7200.00.
        assertTrue(janeBalances().contains("0290100001:::47500.00"));
        assertTrue(peterBalances().contains("0290100003:::7200.00"));
    }

    @Test
    public void transferToAnotherMemberAboveTheBalanceFails() throws Exception {
        transferToOther("NS0002", "900000");
        tap(awaitDialog("To account NS0002 A/C Name: Peter Otieno Odhiambo"), "Confirm");
        awaitAlert("Failed", "transfer KES 900000.0 from Account 0290100001 to NS0002 has failed because You have insufficient funds");
        assertTrue(janeBalances().contains("0290100001:::48500.00"));
        assertTrue(peterBalances().contains("0290100003:::6200.00"));
    }

    @Test
    public void transferToAnotherMemberThatCannotReachTheServerFails() {
        transferToOther("NS0002", "1000");
        Dialog named = awaitDialog("A/C Name: Peter Otieno Odhiambo");
        // The server is stopped after the holder lookup has answered, so only the transfer itself
        // cannot connect.
        server.stop();
        tap(named, "Confirm");
        awaitAlert("No Connection", "Could not connect to server");
    }

    @Test
    public void transferToAnUnknownAccountIsRefused() throws Exception {
        transferToOther("0290999999", "1000");
        // For an unknown account the second confirmation names no holder, and the server then
        // refuses the transfer.
        tap(awaitDialog("To account 0290999999"), "Confirm");
        awaitAlert("Failed", "the recipent account does not exist");
        assertTrue(janeBalances().contains("0290100001:::48500.00"));
    }
}
