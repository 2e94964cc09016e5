/*
 * Drives the member's account screens against the stub SOAP server that SaccoTest starts, and
 * checks what the lists show. Each test opens a screen, waits until its ListView has an adapter,
 * then reads text from rows the adapter builds. Expected counts and values come from the stub's
 * data file, so editing that file changes these numbers.
 */
package com.pribezo.nafakasacco;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.nafakasacco.base.ACCMemberActivity;
import com.pribezo.nafakasacco.base.BalancesActivity;
import com.pribezo.nafakasacco.base.DetailedActivity;
import com.pribezo.nafakasacco.base.MiniStatementActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import soapserver.SaccoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Balances, mini and detailed statements and account information, as the member sees them. */
public class AccountsTest extends SaccoTest {

    /** Waits for the list to be filled and returns its adapter. */
    private ListAdapter awaitList(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // A list's adapter is set only after its reply is parsed, so a non-null adapter means the
        // rows are in.
        await(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    /** The text of one view in a row of the list. */
    private static String cell(ListAdapter adapter, int row, int viewId) {
        // Passing null for convertView makes the adapter build a fresh row, so each cell is read
        // from its own view.
        View v = adapter.getView(row, null, null);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    @Test
    public void balancesListEveryAccountInShillings() {
        BalancesActivity screen = open(BalancesActivity.class);
        ListAdapter rows = awaitList(screen, R.id.ballist);
        assertEquals(5, rows.getCount());
        assertEquals("Ordinary Savings Account - 0290100001", cell(rows, 0, R.id.accNameTV));
        assertEquals("KES 48500.00", cell(rows, 0, R.id.amountTV));
        assertEquals("Collateral Deposits", cell(rows, 4, R.id.accNameTV));
        assertEquals("KES 5000.00", cell(rows, 4, R.id.amountTV));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_view_bals).getVisibility());
    }

    @Test
    public void aShortAccountRowIsStillListed() throws Exception {
        Path data = Files.createTempFile("sacco", ".txt");
        // A shorter fosa row is inserted before the first account's row, so it becomes the first
        // balance.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/sacco-data.txt")))
                .replace("fosa | 0290100001", "fosa | 01 | NS0001 | Pay | 500.00\nfosa | 0290100001").getBytes());
        server.stop();
        // The running server is replaced by one reading the edited copy of the data.
        server = SaccoServer.start(0, data);
        // The app reads the service address from GlobalSettings when a screen opens, so the new
        // address must be set before open.
        GlobalSettings.setGLURL(server.url());
        ListAdapter rows = awaitList(open(BalancesActivity.class), R.id.ballist);
        // Five accounts from the data file plus the inserted row give six.
        assertEquals(6, rows.getCount());
        assertEquals("Pay - 01", cell(rows, 0, R.id.accNameTV));
    }

    @Test
    public void miniStatementListsEveryRowTheServerSends() throws Exception {
        // A 700 transfer between the member's two accounts is made first, adding the two newest
        // movements to the statement.
        ask("FosaTransfer", "phone", derivedPhone(), "saccoID", "00029",
                "accFROM", "0290100001", "accTO", "0290100002", "amount", "700");
        MiniStatementActivity screen = open(MiniStatementActivity.class);
        ListAdapter rows = awaitList(screen, R.id.miniStatementList);
        // The five newest movements: both halves of the transfer, then the three newest of the data file.
        assertEquals(5, rows.getCount());
        assertEquals("-700.00", cell(rows, 1, R.id.miniStmtAmountTV));
        assertEquals("Monthly deposit contribution", cell(rows, 4, R.id.miniStmtDescTV));
        assertEquals("2025-02-03", cell(rows, 4, R.id.miniStmtDateTV));
        assertEquals("5000.00", cell(rows, 4, R.id.miniStmtAmountTV));
        assertEquals("DESCRIPTION", ((TextView) screen.findViewById(R.id.DescTitle)).getText().toString());
    }

    @Test
    public void detailedStatementListsAllRows() {
        DetailedActivity screen = open(DetailedActivity.class);
        ListAdapter rows = awaitList(screen, R.id.miniStatementList);
        assertEquals(8, rows.getCount());
        assertEquals("Loan repayment by check-off", cell(rows, 0, R.id.miniStmtDescTV));
        assertEquals("Salary deposit", cell(rows, 7, R.id.miniStmtDescTV));
        assertEquals("45000.00", cell(rows, 7, R.id.miniStmtAmountTV));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_view_statement).getVisibility());
    }

    @Test
    public void accountInformationListsMemberDetailsAndAccounts() {
        ACCMemberActivity screen = open(ACCMemberActivity.class);
        ListAdapter details = awaitList(screen, R.id.accMemberDetailsLV);
        assertEquals("Name", cell(details, 0, R.id.accMemberDetailsLabel));
        assertEquals("Jane Wanjiru Kamau", cell(details, 0, R.id.accMemberDetailsName));
        assertEquals("NS0001", cell(details, 1, R.id.accMemberDetailsName));
        // The accounts adapter is set only after the details reply succeeds, so this second wait
        // covers the second call.
        ListAdapter accounts = awaitList(screen, R.id.accMemberAccountsLV);
        assertEquals(2, accounts.getCount());
        assertEquals("Holiday Savings Account", cell(accounts, 1, R.id.accMemberAccountsName));
        // Row 1 shows the account name in the name view and the number in the number view,
        // matching the swap ShowAccounts makes when it builds AccountsMD.
        assertEquals("0290100002", cell(accounts, 1, R.id.accMemberAccountsNo));
    }

    @Test
    public void anUnreachableServerShowsAnErrorThatClosesTheScreen() {
        // Points the app at a local address where the call is expected to fail, so the screen's
        // list call ends in an error alert.
        GlobalSettings.setGLURL("http://127.0.0.1:9/Service1.asmx");
        BalancesActivity screen = open(BalancesActivity.class);
        Dialog error = awaitDialog("An error occured while processing request");
        tap(error, "Close");
        // The alert's Close button finishes the screen, which this checks through isFinishing.
        assertTrue(screen.isFinishing());
    }
}
