/*
 * Lets a member move money between two of their own accounts through a SOAP web service. onCreate
 * builds a request key and, if a connection is reported, starts getAccounts. That task fetches the
 * member's accounts and passes them through SplitItems into both spinners, whose listeners store
 * the chosen account numbers in fields. The transfer button checks those fields and the amount,
 * asks for confirmation, and then runs transFunds with the list from setRequestParameters.
 * transFunds calls FosaTransfer, and its reply picks the alert shown. Fields are shared between UI
 * callbacks and the tasks, and some of them, such as SaccoidSTR and SURE_SOAP_ADDR, are read on
 * background threads.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public class FrontOfficeTransferBTNMyacc extends AppCompatActivity implements AdapterView.OnItemSelectedListener,View.OnClickListener {
    private Spinner AccFromSPN, AccToSPN;
    private EditText AmountToET;
    private Button TransferBT;

    /**
     * PhoneSTR first holds the stored phone, then onCreate replaces it with the generated key; the
     * replaced value is what both SOAP calls send as "phone".
     */
    String PhoneSTR = "", SaccoidSTR = "";

    /**
     * Raw server entries go into AcctsList and spinner labels of the form "number: name" into
     * AccNamesList; both are only appended to, so another getAccounts run would add to the
     * existing entries.
     */
    List<String> AcctsList, AcctNoList,AccNamesList;

    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_ACCTS="MemberAccounts";
    private static final String SURE_SOAP_ACTION ="http://tempuri.org/" +SURE_METHOD_ACCTS;

    private static final String SURE_METHOD_TRANSFER="FosaTransfer";
    private static final String SURE_SOAP_ACTION_TRANSFER ="http://tempuri.org/" +SURE_METHOD_TRANSFER;

    /**
     * Static, so it is set by each onCreate from GlobalSettings and read by both tasks on their
     * background threads.
     */
    private static String SURE_SOAP_ADDR = null;

    /**
     * Set once in onCreate; the Confirm handler reads this stored value and does not check the
     * connection again.
     */
    private boolean conn = false;
    /**
     * Filled by the spinner listeners from a "number: name" label; the name parts keep the space
     * after the colon, e.g. "123: Savings" split on ":" gives "123" and " Savings".
     */
    String SelectedACCNoFromSTR="", SelectedNameFromSTR="", SelectedACCNoToSTR="", SelectedACCNameToSTR="";
    /**
     * One row per account; each row is replaced by the array split(":::") returns, so its length
     * follows the raw string and not the 2 used at creation.
     */
    private String[][] AccountsArr;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * Parsed amount; set by setRequestParameters before transFunds runs and read again when
     * building the result messages.
     */
    double AmountSTR = 0;

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_office_transfer_own);

        //region Toolbar Section
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Between my Accounts");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onBackPressed(); }
            });
        }
        //endregion
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR =GlobalSettings.getGLURL();


        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String uCode =  appPrefs.getString("VCode","");
        // Colon-joined phone, stored VCode (empty when none is saved), PIN and sacco ID form the
        // key generator's input, with the phone passed as the second argument.
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN()  + ":" + GlobalSettings.getSaccoID();
        PhoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone()) ;


        AcctsList = new ArrayList<String>();
        AcctNoList = new ArrayList<String>();
        AccNamesList = new ArrayList<String>();

        AccFromSPN = (Spinner) findViewById(R.id.accFromSPN);
        AccToSPN = (Spinner) findViewById(R.id.accToSPN);
        AmountToET = (EditText) findViewById(R.id.fundsAmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);

        conn = new InternetConnStatus(this).Connecting();
        if (conn) {
            try{
                // The two arguments arrive in doInBackground as urls[0], the phone key, and
                // urls[1], the sacco ID.
                new getAccounts().execute(PhoneSTR, SaccoidSTR);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Returns the sacco ID followed by the current local time as 14 digits from year to second, so
     * two calls within the same second give the same value.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate= SaccoidSTR+mydate;
        return strDate;
    }

    public void setAccFromData(List<String>  accountFrom){
            ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>( this, R.layout.spinner_items, accountFrom);
            accFROMAD.setDropDownViewResource(R.layout.spinner_item);
            AccFromSPN.setAdapter(accFROMAD);
            // Each selection overwrites the stored from-account; a label without a colon would
            // make splititem[1] throw.
            AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = AccFromSPN.getSelectedItem().toString();
                    String[] splititem = item.split(":");
                    SelectedACCNoFromSTR = splititem[0];
                    SelectedNameFromSTR = splititem[1];
                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Both spinners get the same list, so the same account can be chosen on each side;
            // onClick rejects that case.
            setAccToData(accountFrom);
    }

    public void setAccToData(List<String> accountFrom) {
        ArrayAdapter<String> accToAD = new ArrayAdapter<String>(this, R.layout.spinner_items, accountFrom);
        accToAD.setDropDownViewResource(R.layout.spinner_item);
        AccToSPN.setAdapter(accToAD);
        // Same parsing as the from-spinner listener, but it fills the destination number and name
        // used in the request and the result messages.
        AccToSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = AccToSPN.getSelectedItem().toString();
                String[] splititem = item.split(":");
                SelectedACCNoToSTR = splititem[0];
                SelectedACCNameToSTR = splititem[1];
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    private void SplitItems() {
        AccountsArr = new String[AcctsList.size()][2];
        for(int i = 0; i < AcctsList.size(); i++ ){
            // A raw entry "123:::Savings" splits into {"123","Savings"} and becomes the label
            // "123: Savings"; an entry without ":::" has no second element, and the exception
            // reaches the catch in getAccounts.onPostExecute.
            AccountsArr[i] = AcctsList.get(i).split(":::");
            AccNamesList.add(AccountsArr[i][0] + ": " + AccountsArr[i][1]);
        }
        setAccFromData(AccNamesList);
    }

    /**
     * Returns phone key, sacco ID, from number, to number and amount, in that order; transFunds
     * reads indexes 0, 2, 3 and 4 and takes the sacco ID from the field.
     */
    public ArrayList<String> setRequestParameters(){
        // Throws NumberFormatException for text that is not a number. The confirm handler catches
        // it, and then no request is sent and the amount field is marked.
        AmountSTR = Double.parseDouble(AmountToET.getText().toString());
        ArrayList<String> RQData = new ArrayList<String>();
        RQData.add(PhoneSTR);
        RQData.add(SaccoidSTR);
        RQData.add(SelectedACCNoFromSTR);
        RQData.add(SelectedACCNoToSTR);
        // String.valueOf of a double: the input "100" is parsed to 100.0 and sent as "100.0".
        RQData.add(String.valueOf(AmountSTR));
        return  RQData;
    }

    /**
     * Builds a dialog that cannot be cancelled and closes only through OK; an exception while
     * building or showing it is printed, not thrown.
     */
    public void Alert(String title, String text){
        try {
            AlertDialog adialog =  new AlertDialog.Builder(FrontOfficeTransferBTNMyacc.this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);
            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order and only the first failing one is reported; the confirm dialog appears
     * only when all pass.
     */
    @Override
    public void onClick(View view) {
        if (SelectedACCNoFromSTR==null || SelectedACCNoFromSTR.equals("")) {
            Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Please select Account From", Toast.LENGTH_LONG).show();
        }
        else if (SelectedACCNoToSTR==null || SelectedACCNoToSTR.equals("")) {
            Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Please enter destination Account", Toast.LENGTH_LONG).show();
        }
        else if (AmountToET.getText().toString()==null || AmountToET.getText().toString().equals("")) {
            AmountToET.setError(getString(R.string.error_empty));
        }
        else if(SelectedACCNoFromSTR.equals(SelectedACCNoToSTR)){
            Toast.makeText(FrontOfficeTransferBTNMyacc.this, "You cannot transfer funds to the same account, kindly select a different account, ", Toast.LENGTH_LONG).show();
        }
        else{
            try{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FrontOfficeTransferBTNMyacc.this);
                alertDialogBuilder.setMessage("Please Confirm Request");
                alertDialogBuilder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    if (conn) {
                                        // setRequestParameters runs on the UI thread before
                                        // execute, so AmountSTR already holds the parsed amount
                                        // when onPostExecute builds its message.
                                        new transFunds().execute(setRequestParameters());
                                    }
                                    else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }
                                }
                                catch (Exception e){ AmountToET.setError("Invalid amount"); }
                            }
                        });

                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private class transFunds extends AsyncTask<ArrayList<String>,Void,String>{

        /**
         * Created with the task, shown in onPreExecute and dismissed in onPostExecute if it is
         * still showing.
         */
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferBTNMyacc.this);
        protected void onPreExecute(){
            dlgg.setMessage("Sending request...");
            dlgg.show();}

        /**
         * Returns the last property of the reply body as trimmed text, or null when the service
         * returns a fault or any exception occurs, including a network failure.
         */
        protected String doInBackground(ArrayList<String>... params){
            SoapObject SOAPRes;
            String result = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                request.addProperty("phone", params[0].get(0));
                // The sacco ID comes from the field, not from params[0].get(1).
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("accFROM", params[0].get(2).trim());
                request.addProperty("accTO", params[0].get(3).trim());
                request.addProperty("amount", params[0].get(4).trim());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // With dotNet set, ksoap2 encodes the parameters in the form .NET services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE transport_se = new HttpTransportSE(SURE_SOAP_ADDR);
                transport_se.call(SURE_SOAP_ACTION_TRANSFER, envelope);

                if (envelope.bodyIn instanceof SoapFault){
                    // a fault leaves the result null
                } else	{
                    SOAPRes = (SoapObject)envelope.bodyIn;
                    int n = SOAPRes.getPropertyCount();
                    // With n properties the last one sits at n-1; a body holding one property is
                    // read at index 0.
                    result = String.valueOf(SOAPRes.getProperty(n-1)).trim();
                }
            }

            catch (Exception e) {}
            return result;
        }

        /**
         * res is null after a fault or exception, and then falls to the last branch like any
         * unknown reply.
         */
        protected void onPostExecute(final String res){
            try{
                if (dlgg.isShowing()) { dlgg.dismiss(); }
                // Matching ignores case. "TRUE" shows Completed, "INSUFFICIENT" and any other
                // reply, or none (null), show Failed.
                if (res != null && res.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                    String msg = "Dear Customer, your request to transfer KES " + AmountSTR + " from Account " + SelectedACCNoFromSTR + " to " + SelectedACCNameToSTR +" has been received and is being processed. " +
                            "You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";
                    Alert("Completed", msg);
                }
                else if (res != null && res.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT")) {
                    String msg = "Dear Customer, your request to transfer KES " + AmountSTR + " from Account " + SelectedACCNoFromSTR +
                            " to " + SelectedACCNameToSTR+ " has failed because You have insufficient funds in your savings Account " +
                            "to use this service. Thank you for using CloudPESA.";
                    Alert("Failed", msg);
                }
                else {
                    String msg = "Unable to reach the server,";
                    Alert("Failed", msg);
                }
            }
            catch (Exception ex){ ex.printStackTrace(); }
        }
    }

    /**
     * Fetches the member's accounts and loads them into the spinners; it has no progress display,
     * since onPreExecute does nothing.
     */
    private class getAccounts extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferBTNMyacc.this);

        protected void onPreExecute() { }

        @Override
        protected SoapObject doInBackground(String... urls) {
            SoapObject reslt = null;
            try{
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);
                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport_se = new HttpTransportSE(SURE_SOAP_ADDR);
                transport_se.call(SURE_SOAP_ACTION, envelope);
                // getResponse gives the first body property, cast here to a SoapObject holding one
                // child per account; a fault or any other exception leaves reslt null.
                reslt = (SoapObject) envelope.getResponse();
            }
            catch (Exception ex) {}
            return reslt;
        }

        /**
         * A null res or a malformed entry throws into the catch below; an exception with no
         * message is only printed, otherwise its message is shown in a toast. A reply with no
         * properties leaves both spinners empty.
         */
        protected void onPostExecute(SoapObject res) {
            try {
                if(res.getPropertyCount() > 0) {
                    // Each child's toString is stored as a raw entry; SplitItems then turns the
                    // entries into labels and fills the spinners.
                    for(int i = 0; i<res.getPropertyCount(); i++) {
                        AcctsList.add(res.getProperty(i).toString());
                    }
                    SplitItems();
                }
            }

            catch (Exception ex) {
                if (ex.getMessage() == null) { ex.printStackTrace(); }
                else {Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Unable to get Accounts....: " + ex.getMessage(), Toast.LENGTH_LONG).show();}
            }
        }
    }
}
