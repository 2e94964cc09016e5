/*
 * Builds and shows a loan repayment schedule from values passed in the launching Intent. onCreate
 * sets up the toolbar, reads phone, sacco ID and service address from GlobalSettings, then passes
 * the loan amount, interest rate and period to calculateloanshedule. That method fills three
 * parallel list fields (row number, due date, formatted amount) and then calls Display. Display
 * joins the lists into MiniStatementMD rows for a MiniStatementAdapter on the list view. Because
 * the lists are shared fields, Display must only run after they hold at least installment entries
 * each.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.custobjects.MiniStatementMD;
import com.pribezo.nafakasacco.madapter.MiniStatementAdapter;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoanScheduleActivity extends AppCompatActivity {

    /**
     * Static, so the address read in onCreate is shared by every instance of this activity.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/Ministatement";
    private static final String SURE_METHOD_STATEMENT = "Ministatement";
    private boolean internetStatus = false;

    CardView minstmtCdv;
    private List<String> miniStmtStr;
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;
    private String[][] miniStmtArr;
    private ListView miniStmtListv;
    TextView dateTV, descTV, amountTV;

    String PhoneSTR = "", SaccoidSTR = "";
    /**
     * installment doubles as the row count read by Display; it keeps 0.0 unless the launching
     * Intent carries extras.
     */
    Double amt = 0.0, repayment = 0.0, installment = 0.0;


    SimpleDateFormat simpledateformat;
    Calendar calander;

    private MiniStatementAdapter adapter;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_statement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Loan Schedule");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        minstmtCdv = (CardView) findViewById(R.id.card_view_statement);
        miniStmtStr = new ArrayList<>();

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        dateTV = (TextView) findViewById(R.id.dateTitle);
        descTV = (TextView) findViewById(R.id.DescTitle);
        amountTV = (TextView) findViewById(R.id.amountTitle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt and getDouble return 0 for absent keys. A missing period therefore gives zero
            // installments, so the loops never run and the schedule is empty.
            int interest = extras.getInt("interest");
            repayment = extras.getDouble("loanrepayment");
            installment = extras.getDouble("period");
            // The schedule is always built here with the amortised method, using the
            // "loanrepayment" extra as the principal.
            calculateloanshedule("Amortised",repayment, (double) interest, installment);
        }
    }

    /**
     * Returns the sacco ID followed by the current local time as 14 digits (year, month, day,
     * hour, minute, second), so two calls within the same second give the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }

    /**
     * Expects each miniStmtStr entry as date:::description:::amount and splits every entry except
     * the last into the three column lists. An entry with fewer than three parts throws
     * ArrayIndexOutOfBoundsException when its missing column is read.
     */
    public void SplitValues() {
        minstmtCdv.setVisibility(View.VISIBLE);
        miniStmtDt = new ArrayList<>();
        miniStmtDs = new ArrayList<>();
        miniStmtAmounts = new ArrayList<>();

        miniStmtArr = new String[miniStmtStr.size()][3];
        for (int i = 0; i < miniStmtStr.size() - 1; i++) {
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);

        }
    }

    /**
     * Replaces the three column lists with one row per installment, then shows them.
     * newIntrestRate is a percentage applied per installment, since it is divided by 100 before
     * use.
     */
    private void calculateloanshedule(String newRepaymentMethod, Double newLoanAmount, Double newIntrestRate, Double newInstallments)

    {
                minstmtCdv.setVisibility(View.VISIBLE);
                miniStmtDt = new ArrayList<>();
                miniStmtDs = new ArrayList<>();
                miniStmtAmounts = new ArrayList<>();
                Double amortisedloanBalance = 0.0, decliningbalanceBalance = 0.0,loanBalance = 0.0, pmt = 0.0,PrincipalRepayment = 0.0, InterestRepayment = 0.0,NetPayment = 0.0;
                int count = 1;


                /*amortised*/

        if( newRepaymentMethod =="Amortised") {
            for (int p = 0; p < newInstallments; p++) {
                // Each row repays an equal share of principal plus interest on the principal still
                // outstanding before it. Example: 12000 over 12 at 10% gives pmt 1000; row 1 =
                // 1000 + 0.10×12000 = 2200, row 2 = 1000 + 0.10×11000 = 2100, and so on down to
                // row 12 = 1100.
                pmt = newLoanAmount / newInstallments;
                InterestRepayment = pmt * (newIntrestRate / 100);
                PrincipalRepayment += InterestRepayment;
                NetPayment = pmt + (newIntrestRate / 100) * (newLoanAmount - p * pmt);
                amortisedloanBalance = (newLoanAmount - NetPayment) > 1 ? NetPayment : 0.0;

                miniStmtDt.add(String.valueOf(count));
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Calendar c = Calendar.getInstance();
                // The due date is today plus count months, so row 1 falls one month from now.
                c.add(Calendar.MONTH, count);
                String tomorrow = dateFormat.format(c.getTime());
                miniStmtDs.add(tomorrow);
                // Groups thousands and keeps at most two decimals, dropping trailing zeros. With
                // default symbols, 2200 prints as 2,200 and 2100.5 prints as 2,100.5.
                miniStmtAmounts.add(new DecimalFormat("###,###,###.##").format(NetPayment));

                count++;
            }
        }
        else{
            // Interest here is charged on the fixed principal share, not on the balance, so every
            // row is equal. Example: 12000 over 12 at 10% gives 1000 + 100 = 1100 per row.
            pmt = newLoanAmount / newInstallments;
            InterestRepayment = pmt * (newIntrestRate / 100);
            PrincipalRepayment += InterestRepayment;
            for (int p = 0; p < newInstallments; p++) {
                InterestRepayment = pmt * (newIntrestRate / 100);
                PrincipalRepayment += InterestRepayment;
                NetPayment = pmt + InterestRepayment;
                decliningbalanceBalance = (newLoanAmount - pmt) > 1 ? NetPayment : 0.0;
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MONTH, count);
                String tomorrow = dateFormat.format(c.getTime());
                // count is advanced here and again further down, so in this branch the row labels
                // and month offsets step 1, 3, 5 and so on.
                miniStmtDt.add(String.valueOf(count++));
                miniStmtDs.add(tomorrow);
                loanBalance = NetPayment < 0 ? NetPayment * -1.00 : NetPayment;
                miniStmtAmounts.add(new DecimalFormat("###,###,###.##").format(NetPayment));
                count++;
                newLoanAmount-=pmt;
            }



        }
        // Display sizes the list from the installment field, not from newInstallments, so the two
        // must agree.
        Display();

    }
    /**
     * Header titles change only when there is at least one installment. The loop reads installment
     * entries from each list, so a fractional period such as 2.5 asks for three rows. The
     * amortised loop also runs p = 0, 1, 2 for 2.5, so the row counts match.
     */
    public void Display(){
        if(installment>0){
            dateTV.setText("NO");
            descTV.setText("DATE");
            amountTV.setText("AMOUNT");
        }
        miniStmtListv = (ListView) findViewById(R.id.miniStatementList);
        ArrayList<MiniStatementMD> miniStmtDatModel = new ArrayList<>();

        for (int i = 0; i < installment; i++) {
            MiniStatementMD mdl = new MiniStatementMD(miniStmtDt.get(i), miniStmtDs.get(i), miniStmtAmounts.get(i));
            miniStmtDatModel.add(mdl);
        }
        adapter = new MiniStatementAdapter(LoanScheduleActivity.this, miniStmtDatModel);
        miniStmtListv.setAdapter(adapter);
    }

    /**
     * Shows a modal dialog whose Close button also finishes this activity, returning the user to
     * the previous screen.
     */
    public void Alert(String text) {
        try {
            AlertDialog adlg = new AlertDialog.Builder(this).create();
            adlg.setCancelable(false);
            adlg.setMessage(text);
            adlg.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            adlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
