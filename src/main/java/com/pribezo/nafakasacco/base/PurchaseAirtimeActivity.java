/*
 * Drives an airtime purchase from the member's account, either for the member's own phone or for
 * another number typed into the form. onCreate loads session values from GlobalSettings, derives
 * the request password and wires two radio buttons that switch between the two input panels. Each
 * purchase button validates its amount, asks for confirmation, then opens
 * AnimatedEditTextWidgetsActivity for a result. onActivityResult reads the shared choice flag to
 * pick a parameter list and runs the buyAirtime task, which makes the SOAP call and maps the reply
 * text to a closing dialog. The click handlers and the result callback share the mutable fields
 * mychoice, the amount strings, phoneNo and AmountSTR, so they must be set before the confirmation
 * activity returns.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.dialogs.SweetAlertDialog;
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

public class PurchaseAirtimeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both purchase buttons start the confirmation activity with this one code, so
     * onActivityResult tells the two flows apart by mychoice rather than by request code.
     */
    private static final int SECOND_ACTIVITY_REQUEST_CODE = 0 ;
    private Spinner AccFromSPN;
    private EditText AmountMyphoneToET ,AmountOtherToET,MyphoneotherET;
    List<String> AcctsList;
    List<String> AcctNoList;
    List<String> AccNamesList;
    /**
     * Set to "Myphone" or "MyotherPhone" by the purchase buttons; onActivityResult compares it
     * case-insensitively, so "Myphone" matches its "MyPhone" test.
     */
    private String mychoice ="";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_ACCTS = "WSSAccount";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/" + SURE_METHOD_ACCTS;
    private static String result = "";
    /**
     * Endpoint for the SOAP transport; it stays null until onCreate copies it from
     * GlobalSettings.getGLURL.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_METHOD_TRANSFER= "AirtimePurchase";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/" + SURE_METHOD_TRANSFER;
    private boolean conn = false;
    /**
     * Session values are filled in onCreate; Amountmyphone, Amountother and phoneNo are filled by
     * the button handlers and read later by the parameter builders.
     */
    String PhoneSTR = "", SaccoidSTR = "",acconNo="",AccountName="",Amountmyphone ="",Amountother ="", phoneNo="";
    private  String[] [] AccountsArr;
    String SelectedACCNoFromSTR="",SelectedNameFromSTR = "", SelectedACCNoToSTR="", SelectedACCNameToSTR="";
    /**
     * Parsed form of the typed amount, used only in the success message; the request itself sends
     * the trimmed text, so "50" is sent as "50" but shown as "50.0".
     */
    double AmountSTR=0.00;
    String password="";
    private static String ServiceProviderName = "";
    private static String providerID ="";
    LinearLayoutCompat lnrmyphone, lnrother;
    RadioButton rdomyphone, rdoother;
    Button bPurchaseMyPhone ,bPurchaseMyOther,BTNwithdrawal;
    Calendar calander;
    SimpleDateFormat simpledateformat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchaseairtime);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Purchase Airtime");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        AccountName = GlobalSettings.getMemberaccountName();
        acconNo = GlobalSettings.getMemberaccountNo();
        ServiceProviderName = GlobalSettings.getServiceProviderName();
        providerID = GlobalSettings.getProviderID();
        // Reads the stored "VCode" preference, which falls back to an empty string when absent.
        String uCode = PreferenceManager.getDefaultSharedPreferences(this).getString("VCode", "");
        // The password input is phone, VCode, PIN and sacco ID joined by colons, passed with the
        // phone to CheckEncryption.generatePassword; the result becomes entry 0 of each request
        // list.
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        password = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());
        AcctsList = new ArrayList<>();
        AcctNoList = new ArrayList<>();
        AccNamesList = new ArrayList<>();
        lnrmyphone = (LinearLayoutCompat)findViewById(R.id.lnr_myphone);
        lnrother = (LinearLayoutCompat)findViewById(R.id.lnr_other);
        rdomyphone =(RadioButton)findViewById(R.id.rdo_myphone);
        rdoother=(RadioButton)findViewById(R.id.rdo_other);
        AmountMyphoneToET =(EditText)findViewById(R.id.etAmountmyphone);
        AmountOtherToET =(EditText)findViewById(R.id.etAmountother);
        MyphoneotherET =(EditText)findViewById(R.id.etotherphone);
        // conn holds the result of the latest connectivity check; onActivityResult relies on this
        // cached value and does not check again before sending.
        conn = new InternetConnStatus(PurchaseAirtimeActivity.this).Connecting();
        if(!conn){
            // Alert finishes the activity when OK is pressed, so with no connection the screen
            // closes.
            Alert("NO CONNECTION", "No internet connection");
        }
        // Acts only when the button becomes checked; it rechecks connectivity, updates conn, and
        // shows the own-phone panel while hiding the other-number panel.
        rdomyphone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checked = rdomyphone.isChecked();

                if(checked){
                    conn = new InternetConnStatus(PurchaseAirtimeActivity.this).Connecting();
                    if(conn){
                        try{
                            lnrmyphone.setVisibility(View.VISIBLE);
                            lnrother.setVisibility(View.GONE);
                            lnrother.setVisibility(View.GONE);
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }

                    }else{
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });
        // Mirror of the own-phone listener: rechecks connectivity, updates conn, and shows the
        // other-number panel instead.
        rdoother.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                boolean checked = rdoother.isChecked();

                if(checked){
                    conn = new InternetConnStatus(PurchaseAirtimeActivity.this).Connecting();
                    if(conn){
                        try{
                            lnrmyphone.setVisibility(View.GONE);
                            lnrother.setVisibility(View.VISIBLE);
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }else{
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });
        loadonclickview();

    }

    /**
     * Attaches the two purchase handlers; each validates its own fields, records mychoice and the
     * amount, and only after a "Yes" in the confirmation dialog hands off to the confirmation
     * activity.
     */
    private void loadonclickview() {


        bPurchaseMyPhone = (Button)findViewById(R.id.bPurchasemyphone);
        bPurchaseMyOther = (Button)findViewById(R.id.bPurchaseotherphone);


        bPurchaseMyPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Recorded before validation, so the flag already points to this flow even if the
                // amount is then rejected.
                mychoice = "Myphone";
                Amountmyphone = AmountMyphoneToET.getText().toString().trim();

                // An empty amount gives a toast; text that Double.parseDouble rejects marks the
                // field and returns before any dialog is shown.
                if (Amountmyphone.length() > 0) {
                    try {
                        AmountSTR = Double.parseDouble(Amountmyphone);
                    } catch (NumberFormatException e) {
                        AmountMyphoneToET.setError("Invalid amount");
                        return;
                    }

                    try {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PurchaseAirtimeActivity.this);
                        alertDialogBuilder.setMessage("Do you want to buy Airtime for "+Amountmyphone+" from "+acconNo);
                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    // Both branches start the same intent; on Marshmallow and
                                    // later a slide transition is also applied.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Intent intent = new Intent(PurchaseAirtimeActivity.this, AnimatedEditTextWidgetsActivity.class);
                                        intent.putExtra("MyPhone", "Myphone");
                                        startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
                                        overridePendingTransition(R.anim.slide_in_left,
                                                R.anim.slide_in_right);
                                    } else {
                                        Intent intent = new Intent(PurchaseAirtimeActivity.this, AnimatedEditTextWidgetsActivity.class);
                                        intent.putExtra("MyPhone", "Myphone");
                                        startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
                                    }
                                } catch (Exception e) {
                                    Alert("CONNECTION FAILED", e.getMessage());
                                }
                            }
                        });

                        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(PurchaseAirtimeActivity.this, "Amount is Required", Toast.LENGTH_LONG).show();
                }
            }
        });

        bPurchaseMyOther.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Set before the phone and amount checks, so the flag changes even when validation
                // stops the flow.
                mychoice = "MyotherPhone";

                Amountother = AmountOtherToET.getText().toString().trim();
                phoneNo = MyphoneotherET.getText().toString().trim();

                 // Any length other than 10 characters shows a toast.
                 if(phoneNo.length()!=10){
                    Toast.makeText(PurchaseAirtimeActivity.this, "Phone number should be 10 digits", Toast.LENGTH_SHORT).show();

                }else if(phoneNo.length() ==10){
                    // Drops the first character and prefixes the country code, so "0123456789"
                    // becomes "+254123456789"; this normalized value is what the request sends as
                    // the recipient.
                    phoneNo = "+254" + phoneNo.substring(1, 10);
                    // phoneNo is non-null after the prefixing, so in practice this check only
                    // requires a non-empty amount.
                    if ((Amountother != null)&&(Amountother.length() > 0)&&(phoneNo != null)) {
                        try {
                            AmountSTR = Double.parseDouble(Amountother);
                        } catch (NumberFormatException e) {
                            AmountOtherToET.setError("Invalid amount");
                            return;
                        }

                        try {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PurchaseAirtimeActivity.this);
                            alertDialogBuilder.setMessage("Do you want to buy Airtime  " + Amountother + " from " + acconNo);
                            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Intent intent = new Intent(PurchaseAirtimeActivity.this, AnimatedEditTextWidgetsActivity.class);
                                            intent.putExtra("MyotherPhone", "Myotherphone");
                                            startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
                                            overridePendingTransition(R.anim.slide_in_left,
                                                    R.anim.slide_in_right);
                                        } else {
                                            Intent intent = new Intent(PurchaseAirtimeActivity.this, AnimatedEditTextWidgetsActivity.class);
                                            intent.putExtra("MyotherPhone", "Myotherphone");
                                            startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
                                        }
                                    } catch (Exception e) {
                                        Alert("CONNECTION FAILED", e.getMessage());
                                    }
                                }
                            });

                            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(PurchaseAirtimeActivity.this, "Amount is Required", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }
    /**
     * Builds a reference from the sacco ID followed by a 14-digit local timestamp in
     * yyyyMMddHHmmss form; two calls within the same second return the same string.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR+mydate;
        return strDate;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Order matters: doInBackground reads entries by position, 0 password (sent as "phone"), 1
     * sacco ID, 2 account name, 3 source account, 4 recipient, 5 provider name, 6 provider ID, 7
     * amount. Here the recipient is the member's own phone.
     */
    public ArrayList<String> setRequestParameters() {
        ArrayList<String> RQData = new ArrayList<>();
        RQData.add(password);
        RQData.add(SaccoidSTR);
        RQData.add(AccountName);
        RQData.add(acconNo);
        RQData.add(PhoneSTR);
        RQData.add(ServiceProviderName);
        RQData.add(providerID);
        RQData.add(Amountmyphone);
        return RQData;
    }
    /**
     * Same layout as setRequestParameters; only entry 4 (the normalized other number) and entry 7
     * (the other-number amount) differ.
     */
    public ArrayList<String> setRequestParametersother() {
        ArrayList<String> RQData = new ArrayList<>();
        RQData.add(password);
        RQData.add(SaccoidSTR);
        RQData.add(AccountName);
        RQData.add(acconNo);
        RQData.add(phoneNo);
        RQData.add(ServiceProviderName);
        RQData.add(providerID);
        RQData.add(Amountother);
        return RQData;
    }

    /**
     * Shows a non-cancelable dialog whose only button dismisses it and finishes the activity, so
     * every message shown through Alert ends this screen.
     */
    public void Alert(String title, String text) {
        try
        {
            AlertDialog adialog = new AlertDialog.Builder(this).create();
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
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Handler for the View.OnClickListener the activity implements; the switch has no cases, so
     * clicks routed here do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {


        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a "keyName" extra equal to "success", ignoring case, leads to a
        // request; any other outcome leaves the screen as it is.
        if (requestCode == SECOND_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("keyName");

                if (result.equalsIgnoreCase("success")) {
                    // mychoice decides which parameter list is built, so the amount and recipient
                    // come from the panel whose button was pressed last.
                    if (mychoice.equalsIgnoreCase("MyPhone")) {
                        if (conn) {
                            new buyAirtime().execute(setRequestParameters());
                        } else {
                            Alert("INTERNET CONNECTION", "No Internet Connection");
                        }
                    } else if (mychoice.equalsIgnoreCase("MyotherPhone")) {
                        if (conn) {
                            new buyAirtime().execute(setRequestParametersother());
                        } else {
                            Alert("INTERNET CONNECTION", "No Internet Connection");

                        }
                    }
                }
            }
        }
    }
    /**
     * Runs the AirtimePurchase SOAP call off the main thread; a progress dialog is shown before
     * the call and dismissed when the result arrives.
     */
    private class buyAirtime extends AsyncTask<ArrayList<String>, Void, String>
    {
        /**
         * Created with the activity as context when the task is constructed, so each purchase gets
         * its own dialog.
         */
        private final ProgressDialog dlgg = new ProgressDialog(PurchaseAirtimeActivity.this);


        @Override
        protected void onPreExecute()
        {
            dlgg.setMessage("Sending request...");
            dlgg.show();
        }
        @SafeVarargs
        @Override
        protected final String doInBackground(ArrayList<String>... params)
        {

            SoapObject request;
            String result = null;
            try
                {

                    // Fields are taken by position from the list built by setRequestParameters or
                    // setRequestParametersother; every entry except the first is trimmed.
                    request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                    request.addProperty("phone", params[0].get(0));
                    request.addProperty("saccoID", params[0].get(1).trim());
                    request.addProperty("accName", params[0].get(2).trim());
                    request.addProperty("accFROM", params[0].get(3).trim());
                    request.addProperty("ReceipientNo", params[0].get(4).trim());
                    request.addProperty("ServiceProvider", params[0].get(5).trim());
                    request.addProperty("ProviderID", params[0].get(6).trim());
                    request.addProperty("amount", params[0].get(7).trim());
                    // SOAP 1.1 envelope with ksoap2's dotNet flag set, which encodes the
                    // properties the way .NET web services expect.
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    // A new transport is created per call against the address loaded in onCreate.
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                    androidHttpTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);

                    // A SOAP fault leaves the result null
                    if (envelope.bodyIn instanceof SoapFault) {
                        // a fault leaves the result null
                    } else {
                        // The reply is taken as the string form of the last property, trimmed; a
                        // body with no properties makes getProperty(-1) throw, and the catch turns
                        // that into null.
                        SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                        int n = SOAPRes.getPropertyCount();
                        result = String.valueOf(SOAPRes.getProperty(n-1)).trim();
                    }



            } catch (final Exception e) {
                // Any network, parsing or cast failure ends in null, which onPostExecute shows as
                // a generic error.
                result = null;
            }
            return result;
        }
        /**
         * Maps the reply, ignoring case, to a closing message: "true", "insufficient", "pending",
         * "failed" and "limit" each have their own text, and null or any other value gets the
         * generic error. Every branch's dialog finishes the activity when confirmed.
         */
        protected void onPostExecute(String res)
        {
            try
            {
                // Dismissed first so the progress dialog does not stay on top of the result
                // dialog.
                if (dlgg.isShowing())
                {
                    dlgg.dismiss();
                }
                if (res == null)
                {
                    Alert("Failed. ", "an error occured processing your request.");
                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("TRUE"))
                {
                    String msg ="Dear Customer, your request to purchase Airtime KES " + AmountSTR + " from Acc: " + acconNo + " has been received and is being processed. You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";
                    // SweetAlertDialog is used only up to API 10 (GINGERBREAD_MR1); newer devices
                    // get the plain Alert, which also finishes the activity.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new SweetAlertDialog(PurchaseAirtimeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Success!")
                                .setContentText(msg)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Alert("Completed", msg);
                    }
                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("insufficient"))
                {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new SweetAlertDialog(PurchaseAirtimeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("You have insufficient funds.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Alert("Failed. ", "You have insufficient funds.");
                    }
                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("pending"))

                {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new SweetAlertDialog(PurchaseAirtimeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("You have pending transaction.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Alert("Failed. ", "You have pending transaction.");
                    }
                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("failed"))
                {
                    // A "failed" reply is shown as the server not being found, with no
                    // SweetAlertDialog branch.
                    Alert("Failed. ", "Server Could not be found.");
                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("limit"))
                {
                    // A "limit" reply reuses the wording about exceeding the withdrawal limit.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        new SweetAlertDialog(PurchaseAirtimeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Amount has exceeded limit of withdrawal.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        Alert("Limit Exceeded. ", "Amount has exceeded limit of withdrawal.");
                    }
                }
                else
                {
                    // Any reply not matched above, such as "false" or an empty string, falls
                    // through to the generic error.
                    Alert("Failed. ", "an error occured processing your request.");
                }
            } catch (Exception ex) {
                // An exception while showing a dialog is only logged, so the user may see no
                // result message.
                ex.printStackTrace();
            }
        }
    }
}
