/*
 * Android screen that lets a member repay one of their loans from one of their accounts through a
 * SOAP web service. onCreate builds a token from the member's stored credentials and starts two
 * background fetches. One fetch fills the loan spinner and the other fills the source-account
 * spinner. Each returned entry is split on ":::" and shown as "number: name", so the spinner
 * listeners can split on ":" to store the chosen number and name in shared fields. The button
 * checks those fields, asks for confirmation, packs the request with setRQParams and sends it with
 * TransferrASync, whose reply code picks the alert text; every alert closes the screen once
 * dismissed.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoanRepayment extends AppCompatActivity implements View.OnClickListener {
    private Spinner AccFromSPN, AccToSPN;
    private EditText AmountET;
    private Button TransferBT;
    private TextView AccountFromTV;
    /**
     * Rows of split loan entries (three parts each, filled by SplitItems); AccountArrFrom holds
     * split account entries (two parts each, filled by SplitItemsAccounts).
     */
    private String[][] AccountsArr;
    private String[][] AccountArrFrom;
    /**
     * SelectedACCNoTOSTR (upper-case TO) is the field the loan spinner writes and that onClick and
     * setRQParams read; the From fields are written by the account spinner.
     */
    String PhoneSTR="", SaccoidSTR="",ACCNOFromSTR,SelectedACCNoTOSTR ="", SelectedACCNoFromSTR="",SelectedNameFromSTR="",SelectedACCNoToSTR="",SelectedACCNameToSTR="",LoanNumberTo;
    /**
     * Set once in onCreate; the confirm handler reads this stored value rather than checking
     * connectivity again.
     */
    private boolean conn = false;
    /**
     * Parsed amount, set by setRQParams just before sending and repeated in the result messages.
     */
    double AmountSTR= 0;

    /**
     * Static but not final: onCreate assigns it from GlobalSettings before any task starts, and
     * all three tasks post to this address.
     */
    private static  String SURE_SOAP_ADDR = null;
    private static  final  String SURE_METHOD_ACCTS= "MemberAccounts";
    /**
     * Each SOAP action is the service namespace joined to the method name, so it matches the
     * namespace used when building the request.
     */
    private static  final String SURE_SOAP_ACTION_ACCTS = "http://tempuri.org/" + SURE_METHOD_ACCTS;
    private static  final String SURE_METHOD_LOANNO= "CurrentLoansAPP";
    private static  final String SURE_SOAP_ACTION_LOANNO = "http://tempuri.org/" + SURE_METHOD_LOANNO;
    private static final String SURE_METHOD_TRANSFER= "LoanRepayment";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/" + SURE_METHOD_TRANSFER;
    private final static String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    /**
     * Of these lists, AcctsList and AcctsFrom receive the raw service entries, and AccNamesList
     * and AccNameListFrom receive the "number: name" strings shown in the spinners.
     */
    List<String> AcctsList,ListAccts,AcctNoList,AcctsFrom,FROMAcctsList,FROMNamesList,AccNamesList,AccNameListFrom,ACCFromArrList,ACCToArrList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_repayment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Loan Repayment");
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

        // The lists must exist before the fetch tasks start, because their onPostExecute methods
        // append to them.
        AcctsFrom = new ArrayList<>();
        AcctsList = new ArrayList<>();
        ListAccts = new ArrayList<>();
        AcctNoList = new ArrayList<>();
        AccNamesList = new ArrayList<>();
        AccNameListFrom = new ArrayList<>();

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR=  GlobalSettings.getGLURL();
        SharedPreferences sharedpref = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Returns an empty string if no VCode has been stored.
        String uCode = sharedpref.getString("VCode", "");
        // the "phone" value sent to the service is a token derived from the member's credentials
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        // PhoneSTR is replaced by this token, so both fetch tasks send the token as their "phone"
        // property.
        PhoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        AccToSPN = (Spinner) findViewById(R.id.LoanNoET);
        AccFromSPN = (Spinner)findViewById(R.id.AccFromLoan);
        AmountET = (EditText) findViewById(R.id.AmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);




        // This is the only connectivity check; its result is stored in conn.
        conn = new InternetConnStatus(this).Connecting();

        if (conn) {
            try {
                // Each task fills only its own spinner, so it does not matter which one finishes
                // first.
                new getLoans().execute(PhoneSTR,SaccoidSTR);
                new getMemberAccounts().execute(PhoneSTR,SaccoidSTR);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Alert finishes the activity when OK is pressed, so the screen closes without a
            // connection.
            Alert("NO CONNECTION", "No internet connection");
        }



    }

    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * Appends a 14-digit yyyyMMddHHmmss timestamp to the sacco ID; two calls within the same
     * second return the same value.
     */
    public String generateRefno() {
        //generate unique refno for each transaction
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;//unique refno
        return strDate;
    }

    private void SplitItemsAccounts(){
        // For example, the entry "0101:::Savings" splits into ["0101","Savings"] and is shown as
        // "0101: Savings". The split result replaces the preallocated row, so an entry without
        // ":::" gives a one-element row and [1] throws; getMemberAccounts' onPostExecute catches
        // that exception.
        AccountArrFrom = new String[AcctsFrom.size()][2];
        for (int i = 0; i < AcctsFrom.size(); i++) {
            AccountArrFrom[i] = AcctsFrom.get(i).split(":::");

            // This display form is what the spinner listener splits on ":" to get the account
            // number back.
            AccNameListFrom.add(AccountArrFrom[i][0] + ": " + AccountArrFrom[i][1]);
        }
        setAccFromDataMemberAccount(AccNameListFrom);

    }

    /**
     * params[0] is the list from setRQParams: index 0 holds the token, index 1 the source account,
     * index 2 the loan number and index 3 the amount.
     */
    private class TransferrASync extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(
                LoanRepayment.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Sending request...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            String reslt = null;

            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                // saccoID comes from the field; index 0 of the list (the token) is not sent.
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("accFROM", params[0].get(1));
                request.addProperty("loanNo", params[0].get(2));
                request.addProperty("amount", params[0].get(3));


                Log.d("saccoID", SaccoidSTR);
                Log.d("accFROM", params[0].get(1));
                Log.d("accTO", params[0].get(2));
                Log.d("amount",params[0].get(3));
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);


                // A SOAP fault and any thrown exception both produce null, which onPostExecute
                // reports as "Could not connect to the server".
                if (envelope.bodyIn instanceof SoapFault) {
                    reslt = null;
                } else {

                    SoapObject SOAPRESULT = (SoapObject) envelope.bodyIn;
                    int n = SOAPRESULT.getPropertyCount();
                    // The status code is taken from the last property of the response body,
                    // trimmed.
                    reslt = String.valueOf(SOAPRESULT.getProperty(n - 1)).trim();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return reslt;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            if (result != null) {
                // Matching ignores case: TRUE, ACC2INEXISTENT and INSUFFICIENT each get their own
                // message and clear the amount field.
                if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                   String msg = "Dear Customer, request to Repay Loan Amount KSH "+AmountSTR+" from "+SelectedNameFromSTR+" to "+SelectedACCNameToSTR+" has been received and is being processed.You will receive an SMS Confirmation shortly. Thank you for using CloudPESA.";
                    Alert("SENT",msg);
                    AmountET.getText().clear();


                } else if (result.toLowerCase().trim().equalsIgnoreCase("ACC2INEXISTENT")) {
                    String msg = "Dear Customer, request to Repay Loan Amount KSH "+AmountSTR+" from "+SelectedNameFromSTR+" to "+SelectedACCNameToSTR+" has failed because Loan number does not exist. Thank you for using CloudPESA.";
                    Alert("SENT",msg);
                    AmountET.getText().clear();
                }else if (result.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT")) {
                    String msg = "Dear Customer, request to Repay Loan Amount KSH "+AmountSTR+" from "+SelectedNameFromSTR+" to "+SelectedACCNameToSTR+" has failed because You have insufficient funds in your savings Account to use this service. Thank you for using CloudPESA.";
                    Alert("SENT",msg);
                    AmountET.getText().clear();
                }else{
                   // Any other non-null reply, including an empty one, lands in this branch.
                   Alert("Failed","Your request has failed because outstanding balance is 0");
                }
            } else {
                Alert("FAILED", "Could not connect to the server");
            }
            } catch (Exception ex) {
                Alert("Failed",ex.getMessage());
                Log.d("Error.....", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public ArrayList<String> setRQParams() {
        // Non-numeric text such as "abc" throws NumberFormatException here; the confirm handler
        // catches it and marks the field "Invalid amount". An input of "1500" is sent as "1500.0".
        AmountSTR = Double.parseDouble(AmountET.getText().toString());
        // The number comes from the loan spinner text; for "L1: Name-500" the ":" split gives
        // "L1", and trim removes any whitespace around it.
        LoanNumberTo = SelectedACCNoTOSTR.trim();
        ArrayList<String> RQDetails = new ArrayList<String>();
        // Occupies index 0 so that TransferrASync finds the account, loan and amount at indexes 1
        // to 3.
        RQDetails.add(PhoneSTR);
        RQDetails.add(SelectedACCNoFromSTR);
        RQDetails.add(LoanNumberTo);
        RQDetails.add(String.valueOf(AmountSTR));

        return RQDetails;
    }

    /**
     * The dialog cannot be cancelled, and its OK button dismisses it and finishes the activity, so
     * every alert, success or failure, leaves this screen.
     */
    public void Alert(String title, String text) {
        try {
            AlertDialog adialog =new AlertDialog.Builder(LoanRepayment.this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);
            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            adialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // These fields stay empty until a spinner listener has run, for example when a fetch
        // returned nothing.
        if (((SelectedACCNoFromSTR == null ) || (SelectedACCNoFromSTR.equals("")))) {
            Toast.makeText(this, "Account from cannot be empty", Toast.LENGTH_LONG).show();
        } else if (((AmountET.getText().toString() == null) || (AmountET.getText().toString().equals(""))) ){
            AmountET.setError(getString(R.string.error_empty));
        } else if (((SelectedACCNoTOSTR == null) || (SelectedACCNoTOSTR.equals("")))) {
            Toast.makeText(this, "You have not selected loan",Toast.LENGTH_LONG).show();
        }
        else {
            try {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);
                // set dialog message
                alertDialogBuilder
                        .setMessage("Please Confirm Request");
                alertDialogBuilder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    if (conn) {
                                        // setRQParams runs here on the UI thread before the task
                                        // starts, so a bad amount is thrown inside this try block.
                                        new TransferrASync().execute(setRQParams());
                                    } else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }

                                } catch (Exception e) {
                                    AmountET.setError("Invalid amount");
                                }
                            }
                        });

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder
                        .create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void SplitItems() {

        // For example, "L1:::Name:::500" becomes "L1: Name-500"; an entry with fewer than three
        // parts throws at the display step, and getLoans' onPostExecute catches it.
        AccountsArr = new String[AcctsList.size()][3];
        for (int i = 0; i < AcctsList.size(); i++) {
            AccountsArr[i] = AcctsList.get(i).split(":::");


            AccNamesList.add(AccountsArr[i][0] + ": " + AccountsArr[i][1] + "-" + AccountsArr[i][2]);
        }
        setAccFromData(AccNamesList);
    }



    /**
     * Fills the source-account spinner and records the chosen number and name.
     */
    public void setAccFromDataMemberAccount(List<String> accountFrom) {

        ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(this,
                R.layout.spinner_items, accountFrom);
        accFROMAD.setDropDownViewResource(R.layout.spinner_item);
        AccFromSPN.setAdapter(accFROMAD);

        AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String splititem =AccFromSPN.getSelectedItem().toString();
                // For "0101: Savings" this gives [0]="0101" and [1]=" Savings" with its leading
                // space; a number that itself contains ":" would shift both fields.
                String[] splititem_to_account = splititem.split(":");
                SelectedACCNoFromSTR = splititem_to_account[0];
                SelectedNameFromSTR = splititem_to_account[1];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    /**
     * Despite its name, this fills the loan spinner (AccToSPN) and sets the loan selection fields.
     */
    public void setAccFromData(List<String> accountFrom) {

        ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(this,
                R.layout.spinner_items, accountFrom);
        accFROMAD.setDropDownViewResource(R.layout.spinner_item);
        AccToSPN.setAdapter(accFROMAD);

        AccToSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String splititem = AccToSPN.getSelectedItem().toString();
                // For "L1: Name-500", [0]="L1" becomes the loan number and [1]=" Name-500" becomes
                // the display name used in the messages.
                String[] splititem_to_account = splititem.split(":");
                SelectedACCNoTOSTR = splititem_to_account[0];
                SelectedACCNameToSTR= splititem_to_account[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }



    /**
     * Fetches the member's current loans; exceptions in doInBackground are swallowed and leave the
     * result null.
     */
    private class getLoans extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(LoanRepayment.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            SoapObject reslt = null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANNO);
                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOANNO, envelope);
                // getResponse returns the response's single element, whose properties are the loan
                // entries.
                reslt = (SoapObject) envelope.getResponse();

            } catch (Exception e) {


                }
            return reslt;
        }

        @Override
        protected void onPostExecute(SoapObject res) {
            try {
                // A null result makes this call throw, and the catch below handles it. An
                // INSUFFICIENT reply leaves the loan spinner empty.
                if (res.getProperty(0).toString().equals("INSUFFICIENT")) {

                } else if (res.getPropertyCount() > 0 && !res.getProperty(0).toString().equals("anyType{}")) {

                    for (int i = 0; i < res.getPropertyCount(); i++) {
                        AcctsList.add(res.getProperty(i).toString());
                    }
                    SplitItems();
                }
            } catch (Exception ex) {
                // A Toast appears only for exceptions that carry a message; other exceptions are
                // only printed.
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    Toast.makeText(LoanRepayment.this, "Unable to get Accounts....: ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the member's accounts for the source spinner by the same request pattern as
     * getLoans, with a different method.
     */
    private class getMemberAccounts extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(LoanRepayment.this);

        @Override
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

        @Override
        protected void onPostExecute(SoapObject res) {
            try {

                // Unlike getLoans, this does not check for INSUFFICIENT or an empty anyType{}
                // element, so those replies are added as entries.
                if (res.getPropertyCount() > 0) {

                    for (int i = 0; i < res.getPropertyCount(); i++) {
                        AcctsFrom.add(res.getProperty(i).toString());
                    }
                    SplitItemsAccounts();

                }
            } catch (Exception ex) {
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    // Unlike getLoans, this Toast includes the exception message.
                    Toast.makeText(LoanRepayment.this, "Unable to get Accounts....: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
