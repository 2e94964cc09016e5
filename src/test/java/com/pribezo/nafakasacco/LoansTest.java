/*
 * Tests the loans menu and the screens it opens against the test server. List screens are checked
 * by building every adapter row and joining its texts. The loan calculator is checked with worked
 * figures for the Emergency Loan product, where interest is charged on a falling balance.
 * Repayment outcomes are confirmed by asking the server for the current loans afterwards.
 */
package com.pribezo.nafakasacco;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.nafakasacco.base.ContentLoansActivity;
import com.pribezo.nafakasacco.base.EmergencyLoanActivity;
import com.pribezo.nafakasacco.base.LnCalc;
import com.pribezo.nafakasacco.base.LoanGuarantee;
import com.pribezo.nafakasacco.base.LoanGuarantorActivity;
import com.pribezo.nafakasacco.base.LoanRepayment;
import com.pribezo.nafakasacco.base.LoanScheduleActivity;
import com.pribezo.nafakasacco.base.LoansActivity;
import com.pribezo.nafakasacco.base.MyLoansActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import soapserver.SaccoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loans menu and its screens: my loans, repayment, emergency loan, guarantors, calculator, schedule. */
public class LoansTest extends SaccoTest {

    /**
     * Prefix of the LN0001 entry in the current-loans answer; tests append the expected balance to
     * it.
     */
    private static final String LN0001 = "LN0001:::Development Loan:::";

    /** Every row of a list, each as its texts joined with " | ". */
    private static List<String> rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // With no adapter set the loop does not run and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Passing null as the convertView makes the adapter build a new view for each row, so
            // each row's texts are read separately.
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View v, List<String> texts) {
        // Only TextViews add text. Layouts are searched in child order, so the row texts keep
        // their on-screen order.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private List<String> awaitRows(Activity a, int listId) {
        // Adapters are attached once the server answer arrives, so the rows are read only after
        // one is set.
        await(() -> ((ListView) a.findViewById(listId)).getAdapter() != null);
        return rows(a, listId);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pick(Spinner s, int position) {
        s.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLoansMenuEntryOpensItsScreen() {
        LoansActivity menu = open(LoansActivity.class);
        Object[][] entries = {
                {R.id.img_myloans, MyLoansActivity.class}, {R.id.txtmyloans, MyLoansActivity.class},
                {R.id.img_loanrepayment, LoanRepayment.class}, {R.id.txtimg_loanrepayment, LoanRepayment.class},
                {R.id.img_eloan, EmergencyLoanActivity.class}, {R.id.txt_eloan, EmergencyLoanActivity.class},
                {R.id.img_loanquarantor, LoanGuarantorActivity.class}, {R.id.txt_loanguarantor, LoanGuarantorActivity.class},
                {R.id.img_loanqurantee, LoanGuarantee.class}, {R.id.txt_loanguarantee, LoanGuarantee.class},
                {R.id.txtmycalculator, LnCalc.class}, {R.id.txt_calc1, LnCalc.class}};
        for (Object[] entry : entries) {
            assertTrue(menu.findViewById((Integer) entry[0]).performClick());
            assertStarts((Class<?>) entry[1], shadowOf(menu).getNextStartedActivity());
        }
    }

    @Test
    public void myLoansShowsOneRowPerCurrentLoan() throws Exception {
        // a second current loan, so the list has to show more than its first row
        Path data = Files.createTempFile("sacco", ".txt");
        // The starting data is copied and one extra current loan LN0005 is added. The server is
        // then restarted on that copy and the app pointed at its new URL.
        Files.write(data, (new String(Files.readAllBytes(Paths.get("stubs/server/sacco-data.txt")))
                + "\nloan | LN0005 | NS0001 | Emergency Loan | 5000.00 | 50.00\n").getBytes());
        server.stop();
        server = SaccoServer.start(0, data);
        GlobalSettings.setGLURL(server.url());

        MyLoansActivity screen = open(MyLoansActivity.class);
        assertEquals(Arrays.asList(
                "Development Loan | Loan No:\t\tLN0001 | Interest: \t\tKES 1800.00 | Outstanding Balance: \t\tKES 180000.00",
                "Emergency Loan | Loan No:\t\tLN0005 | Interest: \t\tKES 50.00 | Outstanding Balance: \t\tKES 5000.00"),
                awaitRows(screen, R.id.ballist));
        // The balances card must be visible once rows are listed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_view_bals).getVisibility());
    }

    /** Opens the repayment screen once its account and loan spinners are filled and chosen. */
    private LoanRepayment openRepayment() {
        LoanRepayment screen = open(LoanRepayment.class);
        Spinner from = screen.findViewById(R.id.AccFromLoan), loan = screen.findViewById(R.id.LoanNoET);
        // Both spinners are filled from the server, so the test waits for both adapters before
        // checking their default selections.
        await(() -> from.getAdapter() != null && loan.getAdapter() != null);
        assertEquals("0290100001: Ordinary Savings Account", from.getSelectedItem());
        assertEquals("LN0001: Development Loan-180000.00", loan.getSelectedItem());
        return screen;
    }

    private void repay(LoanRepayment screen, String amount) {
        ((EditText) screen.findViewById(R.id.AmtET)).setText(amount);
        // No looper idle happens here, so callers wait with awaitDialog for what the click
        // produces.
        screen.findViewById(R.id.transferBT).performClick();
    }

    @Test
    public void repayingALoanReducesItsBalance() throws Exception {
        LoanRepayment screen = openRepayment();
        repay(screen, "5000");
        tap(awaitDialog("Please Confirm Request"), "Confirm");
        assertTrue(message(awaitDialog("has been received")).contains("request to Repay Loan Amount KSH 5000.0"));
        // Repaying 5000 takes LN0001 from 180000 to 175000.
        assertTrue(ask("CurrentLoansAPP", "phone", derivedPhone(), "saccoID", "00029").contains(LN0001 + "175000.00"));
    }

    @Test
    public void repaymentRefusesAnEmptyAmountAndInsufficientFunds() throws Exception {
        LoanRepayment screen = openRepayment();
        repay(screen, "");
        assertEquals(screen.getString(R.string.error_empty), ((EditText) screen.findViewById(R.id.AmtET)).getError());
        assertNull(dialog());

        pick(screen.findViewById(R.id.AccFromLoan), 1); // Holiday Savings, 12000.00
        repay(screen, "20000");
        tap(awaitDialog("Please Confirm Request"), "Confirm");
        // 20000 is more than the 12000 in Holiday Savings, so the server refuses it and LN0001
        // stays at 180000.
        awaitDialog("has failed because You have insufficient funds");
        assertTrue(ask("CurrentLoansAPP", "phone", derivedPhone(), "saccoID", "00029").contains(LN0001 + "180000.00"));
    }

    @Test
    public void aRepaymentThatCannotReachTheServerIsReportedAsFailed() {
        LoanRepayment screen = openRepayment();
        repay(screen, "5000");
        Dialog confirm = awaitDialog("Please Confirm Request");
        // The server is stopped only after the confirmation dialog is up, so it is the request
        // sent on Confirm that cannot connect.
        server.stop();
        tap(confirm, "Confirm");
        awaitDialog("Could not connect to the server");
    }

    @Test
    public void emergencyLoanRequestIsReceived() {
        EmergencyLoanActivity screen = open(EmergencyLoanActivity.class);
        ((EditText) screen.findViewById(R.id.emergeLnAmountET)).setText("5000");
        screen.findViewById(R.id.emergeRequestBT).performClick();
        tap(awaitDialog("Please confirm Request of KSH 5000"), "Confirm");
        awaitDialog("your loan request has been received");
    }

    @Test
    public void emergencyLoanRefusesAnEmptyAmount() {
        EmergencyLoanActivity screen = open(EmergencyLoanActivity.class);
        // Clicking with the amount field left empty must mark the field and open no confirmation.
        screen.findViewById(R.id.emergeRequestBT).performClick();
        EditText amount = screen.findViewById(R.id.emergeLnAmountET);
        assertEquals(screen.getString(R.string.error_empty), amount.getError());
        assertNull(dialog());
    }

    @Test
    public void guarantorsOfMyLoansAreListed() {
        LoanGuarantorActivity screen = open(LoanGuarantorActivity.class);
        assertEquals(Arrays.asList("LN0001 | Peter Otieno Odhiambo | 50000.00", "LN0001 | Grace Achieng Mutua | 30000.00"),
                awaitRows(screen, R.id.lstLoanqurantor));
        // Besides the rows, the column header reads LN NO.
        assertEquals("LN NO", text(screen, R.id.txtLguano));
    }

    @Test
    public void loansIGuaranteeAreListed() {
        LoanGuarantee screen = open(LoanGuarantee.class);
        assertEquals(Arrays.asList("LN0003 | Peter Otieno Odhiambo | 25000.00", "LN0004 | Grace Achieng Mutua | 20000.00"),
                awaitRows(screen, R.id.lstLoanqurantor));
    }

    @Test
    public void contentLoansListsEveryGuarantor() {
        ContentLoansActivity screen = open(ContentLoansActivity.class);
        List<String> rows = awaitRows(screen, R.id.lstLoanqurantor);
        // Both guarantors are listed, with Grace second, in the same order as the guarantors
        // screen.
        assertEquals(2, rows.size());
        assertEquals("LN0001 | Grace Achieng Mutua | 30000.00", rows.get(1));
    }

    /** Opens the calculator and picks the Emergency Loan product (10%, 12 months, up to 100000). */
    private LnCalc openCalculatorOnEmergencyLoan() {
        LnCalc screen = open(LnCalc.class);
        Spinner products = screen.findViewById(R.id.Accproducttype);
        // The product spinner is ready once it holds all four products; position 1 is Emergency
        // Loan.
        await(() -> products.getAdapter() != null && products.getAdapter().getCount() == 4);
        pick(products, 1);
        assertEquals("Emergency Loan", products.getSelectedItem());
        return screen;
    }

    private void enterAmount(LnCalc screen, String amount) {
        screen.findViewById(R.id.loanCalbtn).performClick();
        // The amount is typed into a dialog that the calculator button opens, and is applied with
        // Ok.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.edit1)).setText(amount);
        tap(d, "Ok");
    }

    @Test
    public void choosingAProductSetsTheSlidersAndRepayments() {
        LnCalc screen = openCalculatorOnEmergencyLoan();
        SeekBar amount = screen.findViewById(R.id.seekbar_loanamt);
        assertEquals(100000, amount.getMax());
        // Choosing the product sets both sliders to their maximum: 100000 and 12 months.
        assertEquals(100000, amount.getProgress());
        SeekBar months = screen.findViewById(R.id.seekbarmonths);
        assertEquals(12, months.getMax());
        assertEquals(12, months.getProgress());
        // Principal is 100000 / 12 a month, and the interest over the 12 months adds to 65000,
        // about 165000 in total. 165000 / 12 gives the 13,750 monthly figure.
        assertEquals("Monthly repayment KES:    13,750", text(screen, R.id.monthly_repaymentTV));
        assertEquals("Total payment KES:     164,999.99", text(screen, R.id.total_repaymentTV));
    }

    @Test
    public void anEnteredAmountIsRecalculatedAndOneOverTheMaximumRefused() {
        LnCalc screen = openCalculatorOnEmergencyLoan();
        enterAmount(screen, "12000");
        assertEquals("Amount: 12,000", text(screen, R.id.txtloanAmt));
        // interest falls with the balance: 10% of 12000, 11000, ... 1000 on top of 1000 a month
        assertEquals("Monthly repayment KES:    1,650", text(screen, R.id.monthly_repaymentTV));
        // Interest over the 12 months is 1200 + 1100 + ... + 100 = 7800. Total 12000 + 7800 =
        // 19800, which is 1650 a month.
        assertEquals("Total payment KES:     19,800", text(screen, R.id.total_repaymentTV));

        enterAmount(screen, "200000");
        assertEquals("Amount entered is greater than the maximum Loan limit: 100000", ShadowToast.getTextOfLatestToast());
        // The amount over the limit is refused with a toast, and the amount and totals go back to
        // the 100000 maximum.
        assertEquals("Amount: 100,000", text(screen, R.id.txtloanAmt));
        assertEquals("Total payment KES:     164,999.99", text(screen, R.id.total_repaymentTV));

        ((SeekBar) screen.findViewById(R.id.seekbarmonths)).setProgress(6);
        enterAmount(screen, "12000");
        // Over 6 months principal is 2000 a month and interest is 1200 + 1000 + 800 + 600 + 400 +
        // 200 = 4200. Total 16200, or 2700 a month.
        assertEquals("Monthly repayment KES:    2,700", text(screen, R.id.monthly_repaymentTV));
        assertEquals("Total payment KES:     16,200", text(screen, R.id.total_repaymentTV));
    }

    @Test
    public void theScheduleListsOneRowPerMonth() {
        LnCalc screen = openCalculatorOnEmergencyLoan();
        enterAmount(screen, "12000");
        screen.findViewById(R.id.btnViewloanschedule).performClick();
        // The schedule can be opened from its button and by clicking the total text, and both must
        // start the same kind of intent.
        Intent fromButton = shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.total_repaymentTV).performClick(); // Showschedule
        Intent intent = shadowOf(screen).getNextStartedActivity();
        for (Intent i : new Intent[]{fromButton, intent}) {
            assertStarts(LoanScheduleActivity.class, i);
            assertEquals(10, i.getIntExtra("interest", 0));
            assertEquals(12000.0, i.getDoubleExtra("loanrepayment", 0), 0);
            assertEquals(12.0, i.getDoubleExtra("period", 0), 0);
        }
        // The schedule screen is built directly from the recorded intent, so it gets the same
        // extras the calculator sent.
        LoanScheduleActivity schedule = Robolectric.buildActivity(LoanScheduleActivity.class, intent).setup().get();
        List<String> rows = rows(schedule, R.id.miniStatementList);
        assertEquals(12, rows.size());
        // The first month pays 1000 principal plus 10% of 12000, that is 2,200. The twelfth pays
        // 1000 plus 10% of the last 1000, that is 1,100.
        assertTrue(rows.get(0), rows.get(0).startsWith("1 | ") && rows.get(0).endsWith(" | 2,200"));
        assertTrue(rows.get(11), rows.get(11).startsWith("12 | ") && rows.get(11).endsWith(" | 1,100"));
    }
}
