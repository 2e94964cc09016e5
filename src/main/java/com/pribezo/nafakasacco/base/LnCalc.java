/*
 * Estimates loan repayments for a chosen sacco loan product. On creation a background task asks a
 * SOAP service for the sacco's loan products. Each product is a text record split on ":::" into
 * name, interest rate, repayment period and maximum amount, and the names fill a spinner. Picking
 * a product sets both sliders' ranges and the shared fields max, interest and RepaymentPeriod,
 * which calculateloan, the amount dialog and the schedule checks all read. Moving a slider or
 * typing an amount reruns calculateloan, which writes the monthly and total figures; the schedule
 * button hands the current values to LoanScheduleActivity.
 */
package com.pribezo.nafakasacco.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LnCalc extends AppCompatActivity {

    private Spinner AccFromSPN;
    private Button   loancalBTN,btnViewchedule;
    private TextView LnAmountET,PeriodET, InterestET, MontlyPaymentTV, TotalPaymentsTV;

    int progressvalue=0;
    /**
     * Set only by the amount slider's listener, rounded down to a multiple of 100, and passed on
     * as "loanrepayment" to the schedule screen.
     */
    float loanAmount=0.0f;
    float interestRate=0.0f;
    /**
     * Set by the period slider's listener and passed on as "period"; it stays 1 until that slider
     * reports a change.
     */
    float loanPeriod =1.0f;
    String PhoneSTR="", SaccoidSTR="";
    float str_amt;
    double monthlyPayment;
    double totalPayment;
    SeekBar seekloanamt,seekperiod;
    String selectedACCFromSTR;

    private boolean conn = false;

    List<String> AcctsList,AccNamesList;
    private String SelectedNameFromSTR;

    /**
     * These three stay 0 until a product is picked in the spinner; the schedule checks treat 0 as
     * "nothing loaded yet".
     */
    int max = 0;
    int interest = 0;
    int RepaymentPeriod = 0;
    /**
     * Static and filled in onCreate from GlobalSettings, so it must be set before getLoanProducts
     * runs, which it is because the task starts later in onCreate.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION_LOANCALC = "http://tempuri.org/LoanCalculator";
    private static final String SURE_METHOD_LOANCALC = "LoanCalculator";
    /**
     * One row per product record, as split on ":::"; index 0 is the name, 1 the interest, 2 the
     * period and 3 the maximum amount.
     */
    private String[][] AccountsArr;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ln_calc);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            //set toolbar title
            toolbar.setTitle("Loan Calculator");
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            setSupportActionBar(toolbar);
            //set back button on toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            //now implement the onClick toolbar navigation
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        //Sacco products
        AccFromSPN =         (Spinner)  findViewById(R.id.Accproducttype);

        //Get sacco parameters
        PhoneSTR =           GlobalSettings.getPhone();
        SaccoidSTR =         GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR =     GlobalSettings.getGLURL();

        //COnfigure seekbars
        seekloanamt =               (SeekBar) findViewById(R.id.seekbar_loanamt);
        seekperiod =                (SeekBar)findViewById(R.id.seekbarmonths);
        AcctsList =                 new ArrayList<String>();
        AccNamesList =              new ArrayList<String>();
        loancalBTN =                (Button)findViewById(R.id.loanCalbtn);
        LnAmountET =                (TextView)findViewById(R.id.txtloanAmt);
        PeriodET =                  (TextView)findViewById(R.id.txtloanmonths);
        MontlyPaymentTV=            (TextView) findViewById(R.id.monthly_repaymentTV);
        TotalPaymentsTV=            (TextView) findViewById(R.id.total_repaymentTV);
        btnViewchedule=             (Button) findViewById(R.id.btnViewloanschedule);
        btnViewchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Period is checked before amount, so with neither loaded only the period message
                // shows.
                if (RepaymentPeriod == 0) {
                    Toast.makeText(LnCalc.this, "Loan repayment period is 0", Toast.LENGTH_LONG).show();
                } else if(max == 0){
                    Toast.makeText(LnCalc.this, "Principal amount is 0", Toast.LENGTH_LONG).show();

                }else {
                    Bundle dataBundle = new Bundle();
                    Intent intent = new Intent(LnCalc.this, LoanScheduleActivity.class);
                    // The extras' keys and types (int interest, double amount and period) are what
                    // this screen hands to LoanScheduleActivity.
                    dataBundle.putInt("interest", interest);
                    dataBundle.putDouble("loanrepayment", loanAmount);
                    dataBundle.putDouble("period", loanPeriod);
                    Toast.makeText(getApplicationContext(), "Interest " + interest, Toast.LENGTH_LONG).show();
                    intent.putExtras(dataBundle);
                    startActivity(intent);

                }

            }
        });
        // OR-ing the flag keeps the view's other paint flags while adding the underline.
        TotalPaymentsTV.setPaintFlags(TotalPaymentsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Check for internet connection
        InternetConnStatus internetConnStatus = new InternetConnStatus(LnCalc.this);
        conn = internetConnStatus.Connecting();

        //If there is internet connect and get accounts. Else display alert message
        if (conn) {
            //Get account information
            try {
                // The task reads SaccoidSTR from the field, not from this argument; its result
                // arrives on the main thread after onCreate returns.
                new getLoanProducts().execute(SaccoidSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

        // The product list has not arrived yet here, so RepaymentPeriod is still 0 and the period
        // slider starts with a maximum of 0 until a product is selected.
        seekperiod.setMax(RepaymentPeriod);
        LnAmountET.setText("Amount: "+new DecimalFormat("###,####,###.##").format(seekloanamt.getMax()));
        PeriodET.setText("Period: "+seekperiod.getMax()+" Months");

        loancalBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeLangDialog("Loan Amount", "amount");
            }
        });

        //seekbar for loan amount
        //calc based on amount slider loan amount
        seekloanamt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar,
                                          int progress, boolean fromUser) {
                // round down to the nearest 100
                int rounded = (progress / 100) * 100;
                loanAmount = rounded;
                LnAmountET.setText("Amount: "+new DecimalFormat("###,###,###.##").format(rounded));
                calculateloan(loanAmount,interest,seekperiod.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //COnfigure the slider for periods
        //calc based on time slider loan amount
        seekperiod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                loanPeriod =  progress;
                PeriodET.setText("Period: "+progress);
                // Uses the amount slider's current progress together with the new period.
                calculateloan(seekloanamt.getProgress(),interest,loanPeriod);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }
        });
    }

    /**
     * Figures the repayments shown on screen. rate is a percentage and period a number of months.
     * Each month adds the fixed share loanamt/period plus rate times the balance still left, then
     * lowers that balance by the share. Example: 12000 at 12 over 12 months gives a share of 1000
     * and a first month of 1000 + 0.12 × 12000 = 2440, leaving 11000 for the next month.
     */
    private void calculateloan(float loanamt, float rate, float period){
        int count = 1;
        double totalPayment=0;
        double totalIntrest = 0.0;
        Double monthly_principal = 0.0;
        Double monthly_interest = 0.0;
        Double interest = 0.0;
        Double principal = 0.0;
        Double pmt = 0.0;
        // A rate of 12 becomes 0.12, applied to the full remaining balance each month rather than
        // divided by 12.
        interest = rate/100.0;

        // pmt is fixed from the starting amount and is not recomputed as the balance falls. A
        // period of 0 skips the loop, and the monthly figure is then shown as 0.
        pmt = (double)(loanamt / period);
        // Continuing the example in the header, the months add 12 × 1000 in principal plus 0.12 ×
        // (12000 + 11000 + … + 1000) = 9360, so totalPayment ends at 21360.
        for(int i =0;i < period;i++) {
            monthly_interest = pmt * interest;
            totalIntrest = totalIntrest + monthly_interest;
            monthly_principal = pmt + (interest * loanamt);
            principal = loanamt - monthly_principal;
            if (principal < 1) {
                principal = 0.0;
            }
            totalPayment = totalPayment + monthly_principal;
            // When the balance has fallen to exactly one share, as in the last month, it is not
            // lowered further.
            if (loanamt != pmt){
                loanamt = (float) (loanamt - pmt);
            }
            count ++;
        }


        // The monthly figure is the average over all months, 21360 / 12 = 1780 in the example;
        // Math.max keeps the division away from zero.
        MontlyPaymentTV.setText("Monthly repayment KES: " +"   "+ new DecimalFormat("###,###,###.##").format(totalPayment/Math.max(period, 1)));
        TotalPaymentsTV.setText("Total payment KES: "+"    "+ new DecimalFormat("###,###,###.##").format(totalPayment));


    }

    /**
     * Opens a dialog for typing a loan amount; the work happens in the Ok handler, only when msg
     * is "amount".
     */
    public float showChangeLangDialog(String title, String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);

        final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);
        dialogBuilder.setTitle(title);

        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty entry only shows a message and leaves the slider and figures unchanged.
                String atdamt=edt.getText().toString();

                if (msg.equals("amount")) {
                    if (!atdamt.equals("")) {
                        str_amt = Integer.parseInt(atdamt);
                        // Amounts up to the product maximum are used as typed; e.g. with max
                        // 50000, an entry of 60000 shows a warning and the slider and figures use
                        // 50000. Before a product is chosen max is 0, so any positive entry falls
                        // to 0.
                        if (str_amt <= max) {
                            // Moving the slider also fires its listener, which recomputes with the
                            // amount rounded to 100; the calculateloan call after it then shows
                            // the exact typed amount.
                            seekloanamt.setProgress(Math.round(str_amt));
                            LnAmountET.setText("Amount: " + new DecimalFormat("#,###.##").format(str_amt));
                            calculateloan(str_amt, interest, seekperiod.getProgress());
                        } else {
                            Toast.makeText(LnCalc.this, "Amount entered is greater than the maximum Loan limit: " + max, Toast.LENGTH_LONG).show();
                            seekloanamt.setProgress(Math.round(max));

                            LnAmountET.setText("Amount: " + new DecimalFormat("#,###.##").format(max));
                            calculateloan(max, interest, seekperiod.getProgress());
                        }
                    } else {
                        Toast.makeText(LnCalc.this, "should not be empty", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
        // show() does not wait for the user, so this returns str_amt as it was before this
        // dialog's Ok is pressed.
        return str_amt;
    }

    /**
     * Fetches the loan products off the main thread and loads them into AcctsList on completion.
     */
    private class getLoanProducts extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(LnCalc.this);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected SoapObject doInBackground(String... urls) {

            // Any exception during the call is swallowed below and leaves this null.
            SoapObject reslt = null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANCALC);
                request.addProperty("saccoID", SaccoidSTR);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // ksoap2's dotNet mode formats the request for a .NET-style SOAP service.
                envelope.dotNet = true;


                envelope.setOutputSoapObject(request);

                HttpTransportSE AndroidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                AndroidHttpTransport.call(SURE_SOAP_ACTION_LOANCALC, envelope);

                reslt = (SoapObject) envelope.getResponse();

            } catch (Exception e) {
                // on failure the result stays null
            }
            return reslt;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(SoapObject res) {
            try {
                // When the call failed, res is null and the exception from calling it ends in the
                // catch below.
                if (res.getPropertyCount() > 0) {
                    for (int i = 0; i < res.getPropertyCount(); i++) {
                        // Each property's text is one ":::"-separated product record, added in the
                        // order the service returned them.
                        AcctsList.add(res.getProperty(i).toString());
                    }
                    SplitItems();


                }
            } catch (Exception ex) {
                // A message-less exception is only logged; any other shows a toast.
                if (ex.getMessage()==null) {
                    ex.printStackTrace();
                }else {
                    Toast.makeText(LnCalc.this, "Unable to get loan product types....: ", Toast.LENGTH_LONG).show();
                }
            }
        }


    }

    /**
     * Splits each record and collects the first field as the product name; e.g.
     * "Normal:::12:::24:::500,000" yields the name "Normal". The pre-sized rows are replaced by
     * the split results, so a row has as many fields as its record.
     */
    private void SplitItems() {
        AccountsArr = new String[AcctsList.size()][4];

        for (int i = 0; i < AcctsList.size(); i++) {
            AccountsArr[i] = AcctsList.get(i).split(":::");
            AccNamesList.add(AccountsArr[i][0]);

        }
        setAccFromData(AccNamesList);
    }

    //Display products in spinner
    public void setAccFromData(List<String> acctsList) {
        // The spinner's positions follow AccNamesList, which is in the same order as AcctsList.
        ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(this, R.layout.spinner_items, acctsList);
        accFROMAD.setDropDownViewResource(R.layout.spinner_item);

        AccFromSPN.setAdapter(accFROMAD);
        AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner also reports its initial selection, so the first product is applied as
                // soon as the list is shown.
                String acc = AccFromSPN.getSelectedItem().toString();

                switchvalues(acc);
            }


            private void switchvalues(String acc) {
                // Re-splits every record on each selection and matches by name; if two products
                // share a name, the later one's values win.
                AccountsArr = new String[AcctsList.size()][4];
                for (int i = 0; i < AcctsList.size(); i++) {

                    AccountsArr[i] = AcctsList.get(i).split(":::");
                    if (acc.equals(AccountsArr[i][0])){
                        // Commas are stripped before parsing, so "500,000" becomes 500000.
                        max = Integer.parseInt(AccountsArr[i][3].replace(",","").trim());

                        //set the amount slider's range to the maximum amount and move it there
                        seekloanamt.setMax(max);
                        seekloanamt.setProgress(max);

                        // interest is assigned after the amount slider has moved, so that
                        // listener's calculation used the previous product's rate; the period
                        // slider and the call below use the new one.
                        interest = Integer.parseInt(AccountsArr[i][1].replace(",","").trim());
                        RepaymentPeriod = Integer.parseInt(AccountsArr[i][2].replace(",","").trim());
                        seekperiod.setMax(RepaymentPeriod);
                        seekperiod.setProgress(RepaymentPeriod);


                        // Recomputes with this product's full amount, rate and period so the
                        // figures shown match the new selection.
                        calculateloan(max,interest,RepaymentPeriod);

                    }

               }




            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    public void Alert(String title, String msg) {
        try {
            final android.app.AlertDialog ad = new android.app.AlertDialog.Builder(this)
                    .create();
            // Not cancelable, so only the Close button dismisses it.
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(msg);
            ad.setButton("Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();

                        }
                    });
            ad.show();
        } catch (Exception e) {
            // A failure to build or show the dialog is only logged.
            e.printStackTrace();
        }
    }

    //Loan repayment schedule
    public void Showschedule(View V){
        // Takes a View so it can act as a click handler; it runs the same checks and sends the
        // same extras as the schedule button listener set up in onCreate.
        if (RepaymentPeriod == 0) {
            Toast.makeText(this, "Loan repayment period is 0", Toast.LENGTH_LONG).show();
        } else if(max == 0){
            Toast.makeText(this, "Principal amount is 0", Toast.LENGTH_LONG).show();

        }else {
            Bundle dataBundle = new Bundle();
            Intent intent = new Intent(this, LoanScheduleActivity.class);
            dataBundle.putInt("interest", interest);
            dataBundle.putDouble("loanrepayment", loanAmount);
            dataBundle.putDouble("period", loanPeriod);
            Toast.makeText(this, "Interest " + interest, Toast.LENGTH_LONG).show();
            intent.putExtras(dataBundle);
            startActivity(intent);

        }
    }

}
