/*
 * Lets a member send a deposit request for one of four targets (a FOSA account, a BOSA fund, a
 * loan or a typed-in account number), each shown in its own panel picked by a radio button. The
 * FOSA and loan choices first fetch the member's accounts or current loans over SOAP in background
 * tasks, parse their ":::"-separated rows and fill a spinner. Every spinner writes the chosen
 * value into the shared field SelectedACCNoFromSTR. A pay button then sends phone, sacco id,
 * account and amount to the InsertPaybill service. A separate chowder client handles payment
 * callbacks and stores the last transaction id so it can be confirmed later.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.teldarel.Chowder;
import com.teldarel.data.Subscription;
import com.teldarel.interfaces.PaymentListener;
import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Acts as its own PaymentListener: chowder reports back through onPaymentReady, onPaymentSuccess
 * and onPaymentFailure at the end of the class.
 */
public class DepositCashActivity extends AppCompatActivity implements PaymentListener {

    static String mytext="";
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";
    private static final String SURE_SOAP_ACTION_ACCTS = "http://tempuri.org/MemberAccounts";

    /**
     * Stays null until onCreate copies it from GlobalSettings. Every background task builds its
     * HttpTransportSE from this value, so tasks must only start after onCreate has run.
     */
    private static String SURE_SOAP_ADDR = null;

    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";


    /**
     * Overwritten by every connectivity check in the listeners, so it only reflects the most
     * recent check.
     */
    private boolean conn = false;


    /**
     * SelectedACCNoFromSTR is shared by the FOSA, BOSA and loan spinners and by three pay buttons.
     * Whichever spinner last fired its selection sets the account that any of those buttons sends.
     */
    String PhoneSTR="",password,SaccoidSTR="",SelectedACCNoFromSTR,
           SelectedNameFromSTR;

    /**
     * Raw rows from the MemberAccounts call, in the form name:::amount. They are appended on each
     * fetch and cleared by the FOSA radio listener before it refetches.
     */
    List<String> AcctsFrom; // All accounts and names under account
    List<String> AccNameListFrom;
    List<String> AccNamesList;
    /**
     * One row per entry of AcctsFrom, holding that entry's ":::"-split parts.
     */
    private String[][] AccountArrFrom;
    private String[][] AccountsArr;
    List<String> ACCToArrList;

    /**
     * Only the panel of the checked radio button is visible. Each button has its own amount field
     * and pay button in setUp.
     */
    RadioButton rdofosa,rdobosa,rdoloan,rdoother;
    RadioGroup RGroup_radios;
    LinearLayoutCompat lnrbosa,lnrfosa,lnrloan, lnrother;
    Spinner AccFromSPN, accBosaSPN,accLoanSPN;
    Button bPay,bBOSA,bLoan,bConfirm, bother;
    EditText etPhoneNumber, etAmount, etAmountBosa,etAmountLoan, etAmountother,etaccno;

    Chowder chowder;

    /**
     * Passed both to the chowder constructor and to checkTransactionStatus, so both calls use the
     * same number.
     */
    String PAYBILL_NUMBER = "804800";

    String PASSKEY ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_cash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Deposit Cash Via MPESA");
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

        // Created before the radio listeners can run, because the loan listener clears this list
        // and getLoans appends to it.
        balLST = new ArrayList<>();

        AcctsFrom = new ArrayList<>();
        AccNameListFrom = new ArrayList<>();
        AccNamesList = new ArrayList<>();
        ACCToArrList = new ArrayList<String>();

        // The fixed BOSA targets. The spinner shows these labels and sends the chosen label itself
        // as the account value.
        ACCToArrList.add("Deposit Contribution");
        ACCToArrList.add("Shares Capital");

        RGroup_radios=(RadioGroup)findViewById(R.id.RGroup_radios);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        // Stored in a static field so the inner AsyncTask classes can read the endpoint without a
        // reference to the activity instance.
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DepositCashActivity.this);
        String uCode = prefs.getString("VCode", "");

        // Colon-joined as phone:VCode:PIN:saccoID. For example, phone "0700", code "ab", PIN "12"
        // and sacco "9" give "0700:ab:12:9". A missing VCode preference gives an empty field
        // between the colons.
        String mystring =GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();
        // The generated value is what both fetch tasks send in their "phone" SOAP property,
        // because it is passed as their first argument.
        password = CheckEncryption.generatePassword(mystring,GlobalSettings.getPhone());


        AccFromSPN = (Spinner)findViewById(R.id.AccFromSPN);
        accBosaSPN = (Spinner)findViewById(R.id.AccFromBosa);
        accLoanSPN = (Spinner)findViewById(R.id.AccloanSPN);
        rdofosa = (RadioButton)findViewById(R.id.rdo_fosa);
        rdobosa = (RadioButton)findViewById(R.id.rdo_bosa);
        rdoloan = (RadioButton)findViewById(R.id.rdo_loan);
        rdoother = (RadioButton)findViewById(R.id.rdo_other);
        lnrbosa = (LinearLayoutCompat)findViewById(R.id.paybillBosa);
        lnrfosa = (LinearLayoutCompat)findViewById(R.id.paybillFosa);
        lnrloan = (LinearLayoutCompat)findViewById(R.id.paybillLoan);
        lnrother =(LinearLayoutCompat)findViewById(R.id.paybillother);

        // onCheckedChanged fires for both checking and unchecking. The isChecked test keeps the
        // button being deselected from reloading data.
        rdofosa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checkedF = rdofosa.isChecked();

                if (checkedF) {

                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.VISIBLE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.GONE);
                            lnrother.setVisibility(View.GONE);

                            // getMemberaccount appends to AcctsFrom, so clearing first stops a
                            // second click on the radio button from duplicating every row in the
                            // spinner.
                            if (!AcctsFrom.isEmpty()) {AcctsFrom.clear();}

                            new getMemberaccount().execute(password, SaccoidSTR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });
        rdobosa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checkedB = rdobosa.isChecked();

                if (checkedB) {

                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.VISIBLE);
                            lnrloan.setVisibility(View.GONE);
                            lnrother.setVisibility(View.GONE);

                            // The BOSA list is local, so no request is made here even though
                            // connectivity was checked.
                            setAccToSpinner();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        rdoloan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checkedL = rdoloan.isChecked();

                if (checkedL) {

                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.VISIBLE);
                            lnrother.setVisibility(View.GONE);

                            // getLoans appends to balLST. Without the clear, each reselection
                            // would add the previous loans again.
                            if (!balLST.isEmpty()) {balLST.clear();}

                            new getLoans().execute(password, SaccoidSTR);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        rdoother.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checkedO = rdoother.isChecked();

                if (checkedO) {

                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.GONE);
                            // The "other" panel needs no data. The account number comes from the
                            // etaccno field when its pay button is pressed.
                            lnrother.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        // setUp wires every pay button and creates chowder. When offline at start neither happens,
        // and the alert's Close button ends the activity.
        conn = new InternetConnStatus(this).Connecting();

        if (conn) {
            try {

                setUp();

                // Has to follow setUp, since chowder is only created there.
                checkSubscriptions();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Fills the BOSA spinner from ACCToArrList and makes each selection update the shared
     * SelectedACCNoFromSTR.
     */
    public void setAccToSpinner() {
        // Creating adapter for spinner
        ArrayAdapter<String> acc_to_adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, ACCToArrList);
        acc_to_adapter.setDropDownViewResource(R.layout.spinner_item);

        accBosaSPN.setAdapter(acc_to_adapter);


        // Spinner click listener
        accBosaSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item

                SelectedACCNoFromSTR = accBosaSPN.getSelectedItem().toString();

                // Every case assigns the value it matched, so the stored account is always the
                // selected label unchanged, whether or not a case matches.
                switch (SelectedACCNoFromSTR) {
                    case "Deposit contribution":
                        SelectedACCNoFromSTR = "Deposit contribution";
                        break;
                    case "Share Capital":
                        SelectedACCNoFromSTR = "Share Capital";
                        break;
                    case "Fosa Shares":
                        SelectedACCNoFromSTR = "Fosa Shares";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }



    /**
     * A blocking alert whose only button dismisses it and then calls finish(). Every warning,
     * failure or success message shown through it therefore closes the deposit screen.
     */
    public void Alert(String title, String text) {
        try {
            AlertDialog ad = new AlertDialog.Builder(DepositCashActivity.this).create();
            ad.setCancelable(false); // This blocks the 'BACK' button
            ad.setTitle(title);
            ad.setMessage(text);


            ad.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    finish();
                }
            });
            ad.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private List<String> balLST;

    /**
     * Fetches the member's current loans, one property per loan, and fills the loan spinner
     * through SplitACC. Runs with the generated password and sacco id as urls[0] and urls[1].
     */
    private class getLoans extends AsyncTask<String, Void, SoapObject> {

        private final ProgressDialog dialog = new ProgressDialog(DepositCashActivity.this);


        protected void onPreExecute() {
            dialog.setMessage("Getting loans...");

        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            // Stays null when the call throws, because the exception is swallowed. onPostExecute
            // reads null as a failed request.
            SoapObject reslt = null;

            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANS);

                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOANS, envelope);
                // With dotNet set, getResponse returns the method's result object, whose
                // properties are the loan rows.
                reslt = (SoapObject) envelope.getResponse();

            } catch (Exception e) {
            }
            return reslt;
        }

        protected void onPostExecute(SoapObject res) {

            // The checks run in order: a null result, then a sentinel in the first property, then
            // plain data. A result with zero properties skips all of them and leaves the spinner
            // unchanged.
            if (res == null) {
                Alert("FAILED", " An error occured while processing request, kindly retry later.");

            } else if (res.getPropertyCount() > 0) {
                // Only property 0 is compared, case-insensitively, against the two sentinel words.
                // Any other first value is treated as a data row.
                if (res.getProperty(0).toString().equalsIgnoreCase("REFEXISTS")) {
                    Alert("FAILED", "connect to the server.");
                } else if (res.getProperty(0).toString().equalsIgnoreCase("INSUFFICIENT")) {
                    Alert("FAILED", "You have insufficient funds to request for this service.");

                } else {
                    // Each property becomes one ":::"-separated row in balLST. SplitACC reads the
                    // list only after the loop has added every row.
                    for (int x = 0; x < res.getPropertyCount(); x++) {

                        balLST.add(res.getProperty(x).toString());
                        Log.d("Result", res.getProperty(x).toString());
                    }
                    SplitACC();
                }

            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        private String[][] balArray;

        /**
         * Turns balLST rows into "name: amount: type" labels for the loan spinner. Any exception,
         * such as a row with fewer than three parts, is swallowed, which leaves the spinner
         * without the new data.
         */
        public void SplitACC() {

            try {
                String[] splititem;
                String Amount, AccName,AccType;

                AccNamesList.clear();

                // Only the first entry is checked. A first line without the ":::" separator is
                // treated as an empty result, and the spinner is not filled.
                if (!balLST.get(0).contains(":::")) {
                    Alert("No Data Found", "Could not load data");

                } else {

                    // Each row is then replaced by its split array, so a row's length follows the
                    // number of ":::" parts and not the 4 allocated here.
                    balArray = new String[balLST.size()][4];

                    for (int i = 0; i < balLST.size(); i++) {

                        // For example, "A:::1,200:::Normal" splits into "A", "1,200" and "Normal".
                        splititem = balLST.get(i).split(":::");
                        balArray[i] = splititem;


                        AccName = balArray[i][0];
                        Amount = balArray[i][1];
                        AccType = balArray[i][2];

                        // The same row becomes the label "A: 1,200: Normal". The spinner listener
                        // later splits it on ":" to recover the parts.
                        AccNamesList.add(AccName + ": " + Amount + ": " + AccType);
                    }
                    setAccFromDataMemberAccount(AccNamesList);
                }
            } catch (Exception ex) {

            }
        }

        /**
         * Shows the loan labels in accLoanSPN and copies the selected label's parts into the
         * shared selection fields and LoanAmt.
         */
        public void setAccFromDataMemberAccount(List<String> accountFrom) {
            // Creating adapter for spinner
            ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(DepositCashActivity.this, R.layout.spinner_items, accountFrom);
            accFROMAD.setDropDownViewResource(R.layout.spinner_item);

            accLoanSPN.setAdapter(accFROMAD);


            // Spinner click listener
            accLoanSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On selecting a spinner item
                    String item = accLoanSPN.getSelectedItem().toString();

                    // Splitting "A: 1,200: Normal" on ":" gives "A", " 1,200" and " Normal", with
                    // leading spaces kept. A colon inside any field would shift these positions.
                    String[] splititem = item.split(":");

                    SelectedACCNoFromSTR = splititem[0];
                    SelectedNameFromSTR = splititem[1];
                    // The third part, the row's third ":::" field, is what bLoan parses as the
                    // loan limit after trimming and removing commas.
                    LoanAmt = splititem[2];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Set only by the loan spinner. While it is still empty, Double.parseDouble in the bLoan
     * handler throws and the amount field shows "Invalid amount".
     */
    String LoanAmt = "";

    private static final String SURE_METHOD_LOANS = "CurrentLoans";
    private static final String SURE_SOAP_ACTION_LOANS = "http://tempuri.org/CurrentLoans";

    /**
     * Fetches the member's accounts for the FOSA panel, appends them to AcctsFrom and fills
     * AccFromSPN. Its dlgg dialog is created but not configured here.
     */
    private class getMemberaccount extends AsyncTask<String, Void, SoapObject> {

        private final ProgressDialog dlgg = new ProgressDialog(DepositCashActivity.this);


        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            SoapObject reslt = null;

            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);

                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_ACCTS, envelope);
                reslt = (SoapObject) envelope.getResponse();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return reslt;
        }

        protected void onPostExecute(SoapObject res) {
            try {

                // A null result throws at this call and ends in the catch block below, so no
                // spinner update happens.
                if (res.getPropertyCount() > 0) {

                    for (int x = 0; x < res.getPropertyCount(); x++) {

                        AcctsFrom.add(res.getProperty(x).toString());
                    }
                    SplitItemsAccounts();
                }
            } catch (Exception ex) {
                // Exceptions without a message only print a stack trace. Any that have one show a
                // toast.
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    Toast.makeText(DepositCashActivity.this, "Unable to get Accounts....: ", Toast.LENGTH_LONG).show();
                }
            }
        }


        /**
         * Runs inside onPostExecute's try block, so a row without a ":::" part fails at index 1
         * and is handled there. For example, "X:::500" becomes the label "X: 500".
         */
        private void SplitItemsAccounts() {
            String[] splititem;
            String AccName, Amount;

            AccNameListFrom.clear();

            // Each row is replaced by its split array below, so the 2 only sizes rows that are
            // later overwritten.
            AccountArrFrom = new String[AcctsFrom.size()][2];

            for (int i = 0; i < AcctsFrom.size(); i++) {

                splititem = AcctsFrom.get(i).split(":::");
                AccountArrFrom[i] = splititem;

                AccName = AccountArrFrom[i][0];
                Amount = AccountArrFrom[i][1];
                AccNameListFrom.add(AccName + ": " + Amount);
            }

            // Shows every label at once, after the whole list has been built.
            setAccFromDataMemberAccount(AccNameListFrom);// All loading items
        }

        public void setAccFromDataMemberAccount(List<String> accountFrom) {
            // Creating adapter for spinner
            ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(DepositCashActivity.this, R.layout.spinner_items, accountFrom);
            accFROMAD.setDropDownViewResource(R.layout.spinner_item);

            AccFromSPN.setAdapter(accFROMAD);


            // Spinner click listener
            AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On selecting a spinner item
                    String item = AccFromSPN.getSelectedItem().toString();

                    // "X: 500" splits into "X" and " 500". The account becomes "X", and the name
                    // field gets the amount text with its leading space.
                    String[] splititem = item.split(":");

                    SelectedACCNoFromSTR = splititem[0];
                    SelectedNameFromSTR = splititem[1];

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }


    private static final String SURE_METHOD_PAYBILL = "InsertPaybill";
    private static final String SURE_SOAP_ACTION_PAYBILL = "http://tempuri.org/InsertPaybill";

    /**
     * Sends the payment request. The arguments are the phone without its first character or any
     * plus signs, the sacco id, the account and the amount typed in. On success the server returns
     * a true/false text.
     */
    private class PaybillASync extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(DepositCashActivity.this);


        protected void onPreExecute() {
            // The dialog is shown before the request and dismissed in onPostExecute, whatever the
            // result.
            dialog.setMessage("Please wait Connecting to Safaricom...");
            dialog.show();
        }


        protected String doInBackground(final String... urls) {

            String reslt = null;

            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_PAYBILL);
                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);
                request.addProperty("acc", urls[2]);
                request.addProperty("amount", urls[3]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_PAYBILL, envelope);

                // A SOAP fault, or any exception, leaves the result null, which onPostExecute
                // reports as a connection failure.
                if (!(envelope.bodyIn instanceof SoapFault)) {

                    SoapObject SOAPRESULT = (SoapObject) envelope.bodyIn;
                    int numOfData = SOAPRESULT.getPropertyCount();
                    // Uses the last property of the response body, trimmed. For example, a body
                    // whose only property is " True " gives "True".
                    reslt = String.valueOf(SOAPRESULT.getProperty(numOfData - 1)).trim();

                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return reslt;
        }

        protected void onPostExecute(final String result) {

            try {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (result == null) {
                    Alert("FAILED", "Could not connect to the server");
                } else if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {

                    String msg = "Please wait for a pop up from Safaricom and enter your Service PIN.";

                    Alert("SENT", msg);
                }else{
                    Alert("Failed", "Please check your internet connection.");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Creates chowder first, then finds the input views and attaches the four pay handlers and the
     * confirm handler. Must run before checkSubscriptions and before any payment callback uses
     * chowder.
     */
    private void setUp() {


        chowder = new Chowder(this, PAYBILL_NUMBER, PASSKEY, this);
        etAmount = (EditText) findViewById(R.id.etAmount);//For opener account which is FOSA
        etAmountBosa = (EditText) findViewById(R.id.etAmountBOSA);
        etAmountLoan = (EditText) findViewById(R.id.etAmountloan);
        etAmountother= (EditText) findViewById(R.id.etAmountother);
        etaccno= (EditText) findViewById(R.id.etaccno);

        bPay = (Button) findViewById(R.id.bPay);
        bBOSA = (Button) findViewById(R.id.bBOSA);
        bLoan = (Button)findViewById(R.id.bPayloan);
        bother = (Button) findViewById(R.id.bPayother);
        bConfirm = (Button) findViewById(R.id.bConfirm);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);


        bPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String amount = etAmount.getText().toString().trim();
                // Drops the first character of the stored phone. For example, "0712" becomes
                // "712", and "+254" becomes "254" before replaceAll removes any remaining plus
                // signs. An empty stored phone makes substring(1) throw.
                String phoneNumber = PhoneSTR.substring(1);
                String productId = SelectedACCNoFromSTR;

                // SelectedACCNoFromSTR is null until some spinner has reported a selection, so
                // this warns, and through Alert closes the screen, before any request is sent.
                if(SelectedACCNoFromSTR ==null){
                    Alert("Warning", "account number is null");
                }else {
                    // If any of the three values is empty, the click does nothing and gives no
                    // message.
                    if (amount.length() > 0 && phoneNumber.length() > 0 && productId.length() > 0) {

                        conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                        if (conn) {
                            // The order must match what PaybillASync reads: urls[0] phone, [1]
                            // sacco id, [2] account, [3] amount.
                            new PaybillASync().execute(phoneNumber.replaceAll("\\+", ""), SaccoidSTR, productId, amount);
                        } else {
                            Alert("NO CONNECTION", "No internet connection");
                        }
                    }
                }
            }
        });

        bother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String amount = etAmountother.getText().toString().trim();
                String phoneNumber = PhoneSTR.substring(1);
                // The account comes from the typed field, not from the shared spinner selection.
                String productId = etaccno.getText().toString().trim();

                if(productId ==null){
                    Alert("Warning", "account number is null");
                }else {
                    // getText().toString() does not return null here, so the length checks are
                    // what stop empty input.
                    if (amount.length() > 0 && phoneNumber.length() > 0 && productId.length() > 0) {

                        conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                        if (conn) {
                            new PaybillASync().execute(phoneNumber.replaceAll("\\+", ""), SaccoidSTR, productId, amount);
                        } else {
                            Alert("NO CONNECTION", "No internet connection");
                        }
                    }
                }
            }
        });

        bLoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String amount = etAmountLoan.getText().toString().trim();
                String phoneNumber = PhoneSTR.substring(1);
                String productId = SelectedACCNoFromSTR;
                if(SelectedACCNoFromSTR ==null){
                    Alert("Warning", "account number is null");
                }else {
                    // The same guards as the other buttons, plus a check that the amount does not
                    // exceed the selected loan's value.
                    if (amount.length() > 0 && phoneNumber.length() > 0 && productId.length() > 0) {

                        double lnloan;
                        int enteredAMOUNT;
                        try {
                            // Commas are stripped first, so " 1,200" parses as 1200.0. The amount
                            // must be a whole number: "150.5" throws and shows "Invalid amount".
                            lnloan = Double.parseDouble(LoanAmt.replace(",", "").trim());
                            enteredAMOUNT = Integer.parseInt(amount);
                        } catch (NumberFormatException e) {
                            etAmountLoan.setError("Invalid amount");
                            return;
                        }
                        // The cast truncates the limit: 1200.75 becomes 1200, so 1200 is accepted
                        // and 1201 is rejected.
                        int outstandingBAL = (int) lnloan;
                        if (enteredAMOUNT > outstandingBAL) {
                            etAmountLoan.setError("Amount is greater than loan");

                        } else {
                            etAmountLoan.setError(null);

                            conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                            if (conn) {
                                new PaybillASync().execute(phoneNumber.replaceAll("\\+", ""), SaccoidSTR, productId, amount);
                            } else {
                                Alert("NO CONNECTION", "No internet connection");
                            }
                        }
                    }
                }
            }
        });

        bBOSA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String amount = etAmountBosa.getText().toString().trim();
                String phoneNumber = PhoneSTR.substring(1);
                String productId = SelectedACCNoFromSTR;

                if(SelectedACCNoFromSTR ==null){
                    Alert("Warning", "account number is null");
                }else {
                    if (amount.length() > 0 && phoneNumber.length() > 0 && productId.length() > 0) {

                        conn = new InternetConnStatus(DepositCashActivity.this).Connecting();

                        if (conn) {
                            new PaybillASync().execute(phoneNumber.replaceAll("\\+", ""), SaccoidSTR, productId, amount);
                        } else {
                            Alert("NO CONNECTION", "No internet connection");
                        }
                    }
                }
            }
        });

        // The confirm button and the toolbar's confirm menu item both run the same check.
        bConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmLastPayment();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // Only the confirm item is handled here. Other items return false, and the toolbar's up
        // arrow is handled by its own navigation listener set in onCreate.
        switch (item.getItemId()) {
            case R.id.action_confirm:
                confirmLastPayment();
                break;
            default:
                returnValue = false;
                break;
        }
        return returnValue;
    }


    /**
     * Reads the transaction id that onPaymentReady saved in the package-named preferences. It only
     * has something to check after a payment has reached that callback.
     */
    private void confirmLastPayment() {


        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String transactionId = sp.getString("chowderTransactionId", null);

        if (transactionId != null) {
            chowder.checkTransactionStatus(PAYBILL_NUMBER, transactionId);
        } else {
            Toast.makeText(getApplicationContext(), "No previous transaction available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks chowder to check one product's subscription, then reads the first validated
     * subscription from the full list without keeping its values.
     */
    private void checkSubscriptions() {


        String productId = "1717171717171";
        chowder.checkSubscription(productId);
        ArrayList<Subscription> validatedSubscriptions = chowder.checkAllSubscriptions();

        // An empty list skips the block, so no subscriptions is a normal case.
        if (validatedSubscriptions.size() > 0) {
            Subscription subcribedProduct = validatedSubscriptions.get(0);
            subcribedProduct.getProductId();
            subcribedProduct.isSubscriptionValid();
        }
    }

    /**
     * Saves the transaction id before showing the dialog, so confirmLastPayment can find it even
     * if the dialog is dismissed right away.
     */
    @Override
    public void onPaymentReady(String returnCode, String processDescription, String merchantTransactionId, String transactionId) {


        SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // apply() writes the preference in the background, while the in-memory value can be read
        // at once.
        sp.edit().putString("chowderTransactionId", transactionId).apply();

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Payment in progress")
                .setMessage("Please wait for a pop up from Safaricom and enter your Bonga PIN.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * On confirmed payment, records a subscription for the fixed product id with the value 1, then
     * shows the payment details that chowder passed in.
     */
    @Override
    public void onPaymentSuccess(String merchantId, String msisdn, String amount, String mpesaTransactionDate, String mpesaTransactionId, String transactionStatus, String returnCode, String processDescription, String merchantTransactionId, String encParams, String transactionId) {

        String productId = "1717171717171";

        chowder.subscribeForProduct(productId, 1);

        // Built with the support AlertDialog and not through Alert, so closing it keeps the
        // activity open.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Payment confirmed")
                .setMessage(transactionStatus + ". Your amount of Ksh." + amount + " has been successfully paid from " + msisdn + " to PayBill number " + merchantId + " with the M-Pesa transaction code " + mpesaTransactionId + " on " + mpesaTransactionDate + ".\n\n" +
                        "Thank you for your business.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the failure and offers a retry through chowder directly, not through PaybillASync.
     */
    @Override
    public void onPaymentFailure(String merchantId, String msisdn, String amount, String transactionStatus, String processDescription) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("Payment failed")
                .setMessage(transactionStatus + ". Your amount of Ksh." + amount + " was not paid from " + msisdn + " to PayBill number " + merchantId + ". Please try again.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton("Pay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry reads the FOSA amount field and the etPhoneNumber field, not
                        // PhoneSTR, whatever panel was used for the first attempt.
                        String amount = etAmount.getText().toString().trim();
                        String phoneNumber = etPhoneNumber.getText().toString().trim();
                        String productId = "1717171717171";


                        // Plus signs are removed from the typed phone, but unlike the pay buttons
                        // its first character is kept.
                        chowder.processPayment(amount, phoneNumber.replaceAll("\\+", ""), productId);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


}
