/*
 * Lets a member move an amount from a source account, fetched from the server, into one of three
 * destination account types over SOAP. onCreate reads the settings, derives the phone credential,
 * starts getWSSAccount to fetch the source account and fills the destination spinner. The lookup's
 * reply sets selectedACCFromSTR, which onClick requires before it shows a confirmation dialog.
 * Confirming builds the ordered request list with setRQParams and hands it to TransferrASync,
 * whose reply decides which Alert is shown. Both background tasks read the endpoint, sacco ID and
 * credential fields that onCreate sets, so they must start only after those assignments.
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

public class BackOfficeTransfer extends AppCompatActivity implements View.OnClickListener {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static, so every instance shares it; onCreate overwrites it from GlobalSettings before
     * either task builds its HttpTransportSE.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_METHOD_TRANSFER = "BosaTransfer";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/BosaTransfer";

    private static final String SURE_METHOD_ACCTS_WSS_ACC = "WSSAccount";
    private static final String SURE_SOAP_ACTION_WSS_ACC = "http://tempuri.org/WSSAccount";
    /**
     * PhoneSTR holds the derived credential once onCreate finishes, and both SOAP calls send it as
     * the phone property.
     */
    String PhoneSTR = "", SaccoidSTR = "";

    /**
     * Set by setRQParams from the amount field and read again by TransferrASync.onPostExecute to
     * build the success message.
     */
    double AmountSTR = 0.0;

    List<String> ACCToArrList;
    /**
     * Name part of the source lookup reply; it is only displayed, in AccountFromTV and in the
     * success message.
     */
    private String SelectedNameFromSTR;
    private TextView AccountFromTV;
    private Spinner AccToSPN;
    /**
     * Value sent as accTO. The spinner listener sets it by mapping the shown label to the name
     * that is sent, and it stays null until the listener has fired.
     */
    String selectedACCToSTR;
    private EditText AmountET;

    private Button TransferBT;
    private InternetConnStatus conn;

    List<String> ACCFromArrList;
    List<String> FROMAcctsList, FROMNamesList;
    /**
     * Account part of the lookup reply. onClick stops while it is null or empty, so a failed
     * lookup blocks every transfer.
     */
    String selectedACCFromSTR;

    Calendar calander;
    SimpleDateFormat simpledateformat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_office_transfer);
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null) {
            toolbar.setTitle("To BOSA Account");
            this.setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            /*Navigate Back*/
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Connectivity is checked only when the user confirms, not at start-up, so the source
        // lookup is attempted even offline.
        conn=new InternetConnStatus(this);
        ACCFromArrList=new ArrayList<>();
        // The labels added below are switched on as exact strings by the listener in
        // setAccToSpinner, so renaming one here needs the matching case changed too.
        ACCToArrList=new ArrayList<>();

        /*Spinner*/
        ACCToArrList.add("Deposits");
        ACCToArrList.add("Shares Capital");
        ACCToArrList.add("Collateral Deposits");

        FROMAcctsList=new ArrayList<>();
        FROMNamesList=new ArrayList<>();

        AccountFromTV=(TextView)findViewById(R.id.accFromTV2);
        /*Spinner 2*/
        AccToSPN=(Spinner)findViewById(R.id.toAccSPN);

        // Replaced below, so the value sent as "phone" is never the raw phone number.
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR =GlobalSettings.getGLURL();
        /*encryption*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uCode = sharedPreferences.getString("VCode", "");
        // Colon-joined input for the credential: phone, the stored VCode (empty if none was
        // saved), PIN and sacco ID.
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN()+":"+ GlobalSettings.getSaccoID();
        // Must run after the settings reads above and before getWSSAccount starts, because it
        // reads PhoneSTR from the field.
        PhoneSTR= CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        AmountET=(EditText)findViewById(R.id.AmtET);
        TransferBT=(Button)findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);

        // Starts before any transfer can be confirmed; its reply fills the source account fields
        // that onClick checks.
        new getWSSAccount().execute(PhoneSTR,SaccoidSTR);
        //Set TO Acc Spinner
        setAccToSpinner();
    }


    /*Generate transfer ref no*/
    public String generateRefno(){
        // Builds a reference as the sacco ID followed by a 14-digit local timestamp to the second,
        // so two calls within the same second give the same value.
        calander=Calendar.getInstance();
        simpledateformat=new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate=simpledateformat.format(calander.getTime());
        String strDate= SaccoidSTR +mydate;

        return strDate;
    }
    /**
     * Binds the destination labels to AccToSPN and installs the listener that keeps
     * selectedACCToSTR in step with the selection; it needs AccToSPN, which onCreate looks up
     * before calling it.
     */
    public void setAccToSpinner(){
        ArrayAdapter<String> acc_to_adapter=new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, ACCToArrList);
        acc_to_adapter.setDropDownViewResource(R.layout.spinner_item);
        AccToSPN.setAdapter(acc_to_adapter);

        //Spinner listener
        AccToSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedACCToSTR= AccToSPN.getSelectedItem().toString();
                // Only Deposits is renamed, to Deposit Contribution, before it is sent; the other
                // two labels are sent as shown, and a label with no case keeps its display text.
                switch (selectedACCToSTR){
                    case "Deposits":
                        selectedACCToSTR="Deposit Contribution";
                        break;
                    case "Shares Capital":
                        selectedACCToSTR="Shares Capital";
                        break;
                    case "Collateral Deposits":
                        selectedACCToSTR="Collateral Deposits";
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The list order is the contract with TransferrASync.doInBackground, which reads phone,
     * source, destination and amount by index 0 to 3. The amount is rewritten from the double, so
     * input 150 is sent as 150.0 and 1e3 as 1000.0.
     */
    public ArrayList<String> setRQParams(){
        // Reads the field at confirm time. Text that is not a number throws NumberFormatException,
        // and the Confirm handler marks the field instead of sending a request.
        AmountSTR=Double.parseDouble(AmountET.getText().toString());

        ArrayList<String> RQDetails=new ArrayList<>();
        RQDetails.add(PhoneSTR);
        RQDetails.add(selectedACCFromSTR);
        RQDetails.add(selectedACCToSTR);
        RQDetails.add(String.valueOf(AmountSTR));

        return RQDetails;
    }
    /**
     * OK dismisses the dialog and finishes the activity, and setCancelable(false) leaves OK as the
     * only way out, so each success or failure message ends the screen. Errors while building or
     * showing the dialog are only printed.
     */
    public void Alert(String title,String text){
        try {
            AlertDialog adialog = new AlertDialog.Builder(this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);

            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            adialog.show();

        }catch(Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Only the Transfer button registers this listener. The checks run in order, source account
     * first and then a non-empty amount, and the confirmation dialog appears only when both pass.
     */
    @Override
    public void onClick(View v) {
        if(selectedACCFromSTR == null || selectedACCFromSTR.equals("")){
                Toast.makeText(this, "Account from cannot be empty", Toast.LENGTH_LONG).show();
        }else{
            // Only an empty field is rejected here. Non-numeric text is caught at Confirm.
            if (AmountET.getText().toString() == null || AmountET.getText().toString().equals("")){
                AmountET.setError(this.getString(R.string.error_empty));
            }else{

                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder.setMessage("Please Confirm Request");
                    alertDialogBuilder.setPositiveButton("Confirm",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try{
                                        // Without a connection, Alert closes the screen and no
                                        // request is sent.
                                        if(conn.Connecting()) {
                                            new TransferrASync().execute(setRQParams());
                                        }else{
                                            Alert("INTERNET CONNECTION", "No Internet Connection");
                                        }
                                    }catch(Exception e){
                                        // Any exception in this block ends up here, including the
                                        // NumberFormatException from setRQParams, so no request
                                        // starts and the user can correct the field.
                                        AmountET.setError("Invalid amount");
                                    }

                                }
                            });

                    // Cancel only dismisses the dialog; the entered amount stays, so the user can
                    // press Transfer again.
                    alertDialogBuilder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
    /*TRANSFER*/
    private class TransferrASync extends AsyncTask<ArrayList<String>,Void,String> {
        /**
         * The progress dialog belongs to this task; onPostExecute dismisses it before showing any
         * result.
         */
        private final ProgressDialog dialog = new ProgressDialog(BackOfficeTransfer.this);
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Sending request...");
            this.dialog.show();
        }
        @Override
        protected String doInBackground(ArrayList<String>... params) {
            String reslt=null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                request.addProperty("phone",params[0].get(0));
                // saccoID comes from the activity field, because the parameter list carries only
                // the four values from setRQParams.
                request.addProperty("saccoID",SaccoidSTR);
                request.addProperty("accFROM",params[0].get(1));
                request.addProperty("accTO",params[0].get(2));
                request.addProperty("amount",params[0].get(3));
                //log
                Log.d("saccoID",SaccoidSTR);
                Log.d("accFROM",params[0].get(1));
                Log.d("accTO",params[0].get(2));
                Log.d("amount",params[0].get(3));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 serialise the request in the form .NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION_TRANSFER, envelope);
                if (envelope.bodyIn instanceof SoapFault) {
                    // a fault leaves the result null
                } else {
                    SoapObject SOAPRESULT = (SoapObject) envelope.bodyIn;
                    int n = SOAPRESULT.getPropertyCount();

                    // The status is the last property of the response body, trimmed, so a reply
                    // ending in " True " reads as "True".
                    reslt= String.valueOf(SOAPRESULT.getProperty(n - 1)).trim();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return reslt;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }

                // Null means the call threw or came back as a SOAP fault; both are reported as a
                // connection failure.
                if(result==null){
                    Alert("FAILED","Could not connect to the server");
                }else{
                    // Any reply other than true, in any letter case, is shown as a failure with a
                    // connectivity message.
                    if(result.toLowerCase().trim().equalsIgnoreCase("TRUE")){
                        // Uses AmountSTR as parsed, so an entry of 150 appears as 150.0, together
                        // with the source name from the lookup.
                        String msg = "Dear Customer, request to transfer KSH "+AmountSTR+" from Account "+SelectedNameFromSTR+" to "+selectedACCToSTR+
                                "Account has been received and is being processed.You will receive an SMS Confirmation shortly. Thank you for using CloudPESA.";
                        Alert("SENT", msg);
                        AmountET.getText().clear();
                    }else {
                        Alert("Failed", "Please check your internet connection.");
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /*Source account lookup*/
    private class getWSSAccount extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(BackOfficeTransfer.this);
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Sends PhoneSTR and params[1], the sacco ID; params[0] is not read.
            String res=null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_ACCTS_WSS_ACC);

                // Data to upload

                request.addProperty("phone", PhoneSTR);
                request.addProperty("saccoID", params[1]);


                //Envelope generation
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                //Http Transport
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);

                //Invocation
                transport.call(SURE_SOAP_ACTION_WSS_ACC, envelope);
                if (envelope.bodyIn instanceof SoapFault) {
                    // a fault leaves the result null
                } else {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                   int cnt = SOAPRes.getPropertyCount();

                   // The whole reply is the text of the last property; a fault or an exception
                   // leaves res null.
                   res = SOAPRes.getProperty(cnt-1).toString();

                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result){

            // A null reply shows nothing. The source account stays unset, and onClick keeps
            // showing its empty-account message.
            if(result!=null){
                try {
                    // Expected reply is "<account>:::<name>". The account part is sent as accFROM
                    // and the name is only displayed. With no separator, reading the name throws
                    // before either is stored, so no source account is set.
                    String[] WSSAccount=result.split(":::");
                    SelectedNameFromSTR=WSSAccount[1];
                    selectedACCFromSTR=WSSAccount[0];
                    AccountFromTV.setText(SelectedNameFromSTR);
                }catch(Exception e){

                }

            }
        }
    }
}
