/*
 * Opens the dashboard (MainActivity) and checks where each of its controls leads, reading the
 * intent of the activity Robolectric recorded as started. That intent comes from the shadow's
 * queue of started activities, so each click is followed straight away by taking the next intent.
 * The airtime test also checks the account and provider choices that the dashboard stores in the
 * static GlobalSettings.
 */
package com.pribezo.nafakasacco;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.nafakasacco.base.ACCMemberActivity;
import com.pribezo.nafakasacco.base.BackOfficeTransfer;
import com.pribezo.nafakasacco.base.BalancesActivity;
import com.pribezo.nafakasacco.base.ChangePassword;
import com.pribezo.nafakasacco.base.DepositCashActivity;
import com.pribezo.nafakasacco.base.DetailedActivity;
import com.pribezo.nafakasacco.base.FindusA;
import com.pribezo.nafakasacco.base.FrontOfficeTransferBTNMyacc;
import com.pribezo.nafakasacco.base.FrontOfficeTransferOTHER;
import com.pribezo.nafakasacco.base.GeneralTransferActivity;
import com.pribezo.nafakasacco.base.LoansActivity;
import com.pribezo.nafakasacco.base.LoginUserActivity;
import com.pribezo.nafakasacco.base.MainActivity;
import com.pribezo.nafakasacco.base.MiniStatementActivity;
import com.pribezo.nafakasacco.base.PurchaseAirtimeActivity;
import com.pribezo.nafakasacco.base.WithdrawalActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard: its tiles, drawer, options menu, tip, airtime purchase and transfer choices. */
public class DashboardTest extends SaccoTest {

    private Intent tapOn(MainActivity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // Taking the next started activity removes it from Robolectric's queue, so a series of
        // tiles can be checked one after another on the same screen.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent drawer(MainActivity screen, int itemId) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        // The item action is run through the menu, as when an item is chosen in the drawer,
        // without opening the drawer.
        nav.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachDashboardTileOpensItsScreen() {
        MainActivity screen = open(MainActivity.class);
        assertStarts(LoansActivity.class, tapOn(screen, R.id.loans_img_v));
        assertStarts(MiniStatementActivity.class, tapOn(screen, R.id.ministmt_img_v));
        assertStarts(DetailedActivity.class, tapOn(screen, R.id.detailed_stmt_img_v));
        assertStarts(ACCMemberActivity.class, tapOn(screen, R.id.account_info_img_v));
        assertStarts(BalancesActivity.class, tapOn(screen, R.id.balance_img_v));
        assertStarts(WithdrawalActivity.class, tapOn(screen, R.id.withdraw_img_v));
        assertStarts(DepositCashActivity.class, tapOn(screen, R.id.deposit_img_v));
        assertStarts(GeneralTransferActivity.class, tapOn(screen, R.id.f_trans_img_v));
    }

    @Test
    public void theDrawerOpensFindUsChangePinAndShare() {
        MainActivity screen = open(MainActivity.class);
        assertStarts(FindusA.class, drawer(screen, R.id.draw_find_us));
        assertStarts(ChangePassword.class, drawer(screen, R.id.draw_change_pin));
        Intent chooser = drawer(screen, R.id.draw_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share action starts a chooser. The actual SEND intent with the text travels inside
        // it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Click the link below to download our app\nhttps://play.google.com/"));
    }

    @Test
    public void logoutOpensLoginAndClosesTheDashboard() {
        MainActivity screen = open(MainActivity.class);
        // clickMenuItem returns true only if the options item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_Logout));
        assertStarts(LoginUserActivity.class, shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDashboardOpensWithATip() {
        MainActivity screen = open(MainActivity.class);
        // The tip dialog is read through the activity's dialog field, because it is already
        // showing when the screen opens.
        TextView tip = screen.dialog.findViewById(R.id.txttips);
        assertTrue(screen.dialog.isShowing());
        // The tip can be any entry of the showMytips array, so the test checks that it is one of
        // them rather than a particular text.
        assertTrue(tip.getText().toString(), Arrays.asList(screen.getResources().getStringArray(R.array.showMytips))
                .contains(tip.getText().toString()));
    }

    @Test
    public void airtimeAsksForAnAccountThenAProviderAndOpensThePurchase() {
        MainActivity screen = open(MainActivity.class);
        // The detailed_img_v view starts the airtime flow, first with an account dialog that is
        // filled from the server.
        screen.findViewById(R.id.detailed_img_v).performClick();
        await(() -> dialog() != null && dialog().findViewById(R.id.spn_selectacc) != null);
        Dialog accounts = dialog();
        Spinner spinner = accounts.findViewById(R.id.spn_selectacc);
        // The spinner holds the member's two accounts; position 1 is Holiday Savings 0290100002.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        await(() -> true);
        tap(accounts, "Confirm");
        AlertDialog providers = (AlertDialog) dialog();
        // Item 1 of the provider list gives provider ID 2, Airtel.
        providers.getListView().performItemClick(null, 1, 1);
        assertStarts(PurchaseAirtimeActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("0290100002", GlobalSettings.getMemberaccountNo());
        // The stored names are compared after trim because they are kept padded with spaces.
        assertEquals("Holiday Savings Account", GlobalSettings.getMemberaccountName().trim());
        assertEquals("2", GlobalSettings.getProviderID());
        assertEquals("Airtel", GlobalSettings.getServiceProviderName().trim());
    }

    @Test
    public void theQuickTransferDialogOffersTheThreeTransfers() {
        MainActivity screen = open(MainActivity.class);
        // cards and screens are parallel arrays: the card at each index must start the activity at
        // the same index.
        int[] cards = {R.id.Card_btwmyacc, R.id.Card_tobosaacc, R.id.Card_tootherbosaacc};
        Class<?>[] screens = {FrontOfficeTransferBTNMyacc.class, BackOfficeTransfer.class, FrontOfficeTransferOTHER.class};
        for (int i = 0; i < cards.length; i++) {
            // The quick-transfer button is clicked on each pass, so every card is reached from a
            // dialog that has just been opened.
            screen.findViewById(R.id.btnQuickTransfer).performClick();
            screen.dialog.findViewById(cards[i]).performClick();
            assertStarts(screens[i], shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void theTransferScreenOffersTheThreeTransfers() {
        GeneralTransferActivity screen = open(GeneralTransferActivity.class);
        screen.findViewById(R.id.Card_btwmyacc).performClick();
        assertStarts(FrontOfficeTransferBTNMyacc.class, shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.Card_tobosaacc).performClick();
        assertStarts(BackOfficeTransfer.class, shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.Card_tootherbosaacc).performClick();
        assertStarts(FrontOfficeTransferOTHER.class, shadowOf(screen).getNextStartedActivity());
    }
}
