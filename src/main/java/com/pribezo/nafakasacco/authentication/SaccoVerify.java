/*
 * Checks a phone number for membership and then drives a chain of three SOAP calls. Each call is
 * started from the previous call's onPostExecute on the UI thread. Vfy validates the entry and
 * runs VerifySacco, which rewrites the number to +254 form, saves it as UserPhone and calls
 * VerifySaccoMembership. On true, a random five-digit code is saved as uniQID and UpdateVERCode
 * registers it through UpdateVerificationCode. If that succeeds, SendShortCode sends a message
 * containing the code through SendNotification, and on success sets RK and opens Confirm. A
 * failure at any step ends the chain with an alert.
 */
package com.pribezo.nafakasacco.authentication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.security.SecureRandom;

public class SaccoVerify extends AppCompatActivity{


    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    /**
     * Service method names, each paired with the SOAPAction of the same suffix declared below.
     */
    private static String
            SURE_METHOD_VERIFY = "VerifySaccoMembership", SURE_METHOD_NOTIFICATION ="SendNotification",
            SURE_METHOD_UPDATE_CD="UpdateVerificationCode";

    /**
     * Each action is the WSDL namespace followed by the matching method name; ACTION1, 2 and 3 go
     * with verify, notification and update.
     */
    private static String  SURE_SOAP_ACTION1 ="http://tempuri.org/VerifySaccoMembership",SURE_SOAP_ACTION2="http://tempuri.org/SendNotification",
              SURE_SOAP_ACTION3="http://tempuri.org/UpdateVerificationCode";

    /**
     * Static and assigned in onCreate, so the tasks below read whatever address the most recent
     * instance loaded.
     */
    private static String SURE_SOAP_ADDR = null;
    private EditText phoneET;
    private String phoneSTR;
    private boolean conn = false;

    String PhoneSTR="";
    String SaccoidSTR="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar, so it is configured only when present.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The home/up icon is hidden, but navigation clicks on the toolbar are still routed to
            // onBackPressed.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
    }


    /**
     * Checks run in order: empty, leading "+254", shorter than 10 characters, leading "254". Only
     * input that passes all four is sent. For example, "0712345678" passes, while "254712345678"
     * clears the length check but is rejected by the last rule.
     */
    public void Vfy(View view){
        phoneET =(EditText)findViewById(R.id.ETphoneNo);
        phoneSTR = phoneET.getText().toString();

        if(TextUtils.isEmpty(phoneSTR)){
            phoneET.setError(getString(R.string.error_empty));
            phoneET.requestFocus();
        }else if(phoneSTR.startsWith("+254")){
            phoneET.setError("Please enter phone No correctly");
            phoneET.requestFocus();
        }
        else if(phoneSTR.length() <10){
            phoneET.setError("Phone No entered too short");
            phoneET.requestFocus();
        }
        else if(phoneSTR.startsWith("254")){
            phoneET.setError("Please enter phone No correctly");
            phoneET.requestFocus();
        }

        else{
            //Check Connection
            conn = new InternetConnStatus(SaccoVerify.this).Connecting();
            // Only the raw entry and the sacco ID are passed on. Code generation and the
            // notification follow from the membership result.
            if(conn==true){
                //Call verify Sacco method
                new VerifySacco().execute(phoneSTR,SaccoidSTR);
            }else{
                Alert("Connection Problem","Kindly Ensure you have internet connection!");
            }

        }
        }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows a modal alert that back presses and outside touches cannot dismiss. Only its Close
     * button closes it, and exceptions while showing it are printed and ignored.
     */
    public void Alert(String title, String text) {
        AlertDialog ad;
        try {
            ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(text);
            ad.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Last step of the chain: delivers the message text to the phone through SendNotification.
     * Parameters are phone, message and sacco ID, in that order.
     */
    private class SendShortCode extends AsyncTask<String,Void,String>{
        private final ProgressDialog dlg = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            dlg.setMessage("Processing request...");
            dlg.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String res=null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_NOTIFICATION);
                request.addProperty("phone", strings[0]);
                request.addProperty("message", strings[1]);
                request.addProperty("saccoID", strings[2]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION2, envelope);

                // A SoapFault leaves res null. Otherwise the last response property is taken as
                // the answer.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int cnt = SOAPRes.getPropertyCount();
                    res = SOAPRes.getProperty(cnt - 1).toString();
                }
            }catch(Exception e){
                // Unlike the other tasks, this one prints failures before returning null.
                e.printStackTrace();
            }
            return res;
        }


        @Override
        protected void onPostExecute(String result) {
            if(dlg.isShowing()){dlg.dismiss();}
            // Null means the request failed or the service returned a fault or nothing usable.
            if(result==null){
                Alert("CONNECTION PROBLEM ","Could not connect to server");
            }else if(result.equalsIgnoreCase("true")){
                try{
                    //save RK Value
                    SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                    SharedPreferences.Editor editor =sPref.edit();
                    // RK is set to Sent only after the service confirms that the message went out.
                    editor.putString("RK","Sent");
                    editor.commit();

                    //Redirect to code confirmation
                    Intent CCode = new Intent(getApplicationContext(),Confirm.class);
                    startActivity(CCode);
                    // finish drops this screen, so pressing back from Confirm does not return to
                    // phone entry.
                    finish();
                }catch(Exception ex){
                    // The exception text is shown to the user as is.
                    Alert("ERROR OCCURED",ex.toString());
                }

            }else{
                Alert("SENDING FAILED","Code not sent. Please retry later");
            }
        }
    }

    /**
     * Middle step of the chain: registers the phone and the generated code with the service. Only
     * the phone and the code are passed in.
     */
    private class UpdateVERCode extends AsyncTask<String,Void,String>{
        private final ProgressDialog dlg = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            dlg.setMessage("Processing request...");
            dlg.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String res=null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_UPDATE_CD);
                request.addProperty("phone", strings[0]);
                // The sacco ID is read from the activity field rather than from the task
                // parameters.
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("code", strings[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION3, envelope);

                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int ct = SOAPRes.getPropertyCount();
                    res = SOAPRes.getProperty(ct - 1).toString();
                }
            }catch(Exception e){

            }
            return res;
        }


        @Override
        protected void onPostExecute(String result) {
            if(dlg.isShowing()){dlg.dismiss();}
            // The constant-first comparison tolerates null, so a failed call and any reply other
            // than true both stop the chain here.
            if(!"true".equalsIgnoreCase(result)){
                Alert("SENDING FAILED","Code not sent. Please retry later");
                return;
            }

                //Build the verification message from the stored phone and code
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                // Phone and code are read back from preferences instead of being passed along.
                // VerifySacco committed both before it started this task.
                String strdPhone = prf.getString("UserPhone","");
                String codeKey = prf.getString("uniQID","");
                // The message embeds the five-digit code; the empty default would be used if
                // uniQID were missing.
                String codemsg = "Your one time Verification Code for CloudPESA is "+codeKey;

                //Send Notification
                new SendShortCode().execute(strdPhone,codemsg,SaccoidSTR);
        }
    }

    /**
     * First step of the chain. Its parameters are the raw phone entry and the sacco ID.
     */
    private class VerifySacco extends AsyncTask<String,Void,String>{
        private final ProgressDialog dialog = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Processing request...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String reslt = null;

            try {
                // Create soap object
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_VERIFY);
                // substring(1, 10) drops the first character and keeps the next nine, so
                // "0712345678" becomes "+254712345678". Any characters after the tenth are
                // ignored.
                request.addProperty("phone","+254"+strings[0].substring(1, 10));
                request.addProperty("saccoID",strings[1]);

                //Save userPhone
                SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                SharedPreferences.Editor editor = prf.edit();
                // The same +254 form is stored for UpdateVERCode, SendShortCode and Confirm.
                // commit writes synchronously, so the value is present before onPostExecute runs.
                editor.putString("UserPhone","+254"+strings[0].substring(1,10));
                editor.commit();

                //create soap envelope and envelope class
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11
                );

                envelope.dotNet = true;//.Net
                envelope.setOutputSoapObject(request);//setOutputSoapObject

                //create httptransport
                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);

                //call the soap service
                httpTransport.call(SURE_SOAP_ACTION1,envelope);

                // A SoapFault leaves reslt null. Otherwise the last response property is taken as
                // the membership answer.
                if(!(envelope.bodyIn instanceof SoapFault)){
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int n = SOAPRes.getPropertyCount();
                    reslt = SOAPRes.getProperty(n - 1).toString();
                }
            }catch (Exception e){

            }

            // Exceptions are swallowed above, so null is the only failure signal onPostExecute
            // receives.
            return reslt;
        }

        @Override
        protected void onPostExecute(String result) {
            // The whole handler is wrapped, so any exception here, including one from starting the
            // next task, is dropped silently.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (result == null) {
                    Alert("Connection problem", "Could not connect to the server");
                } else if (result.equalsIgnoreCase("true")) {
                    //Generate one time verification code here
                    try {
                        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                        // Reads back the normalised phone that doInBackground stored.
                        String prefPhone = prf.getString("UserPhone", "");

                        //Save uniqueKey in the sharedPreferences
                        SecureRandom random = new SecureRandom();
                        // nextDouble lies in [0,1), so this first draw gives 12345 to 102344. For
                        // example, 0.95 gives 85500 + 12345 = 97845, while 0.99 gives 89100 +
                        // 12345 = 101445, which has six digits.
                        int code = (int) (random.nextDouble() * 90000) + 12345;
                        // A six-digit first draw is replaced by a second draw in 10000 to 99999,
                        // so the stored code always has exactly five digits.
                        if (String.valueOf(code).length() > 5) {
                            code = (int) (random.nextDouble() * 90000) + 10000;
                        }

                        SharedPreferences.Editor editor = prf.edit();
                        // Stored as text under uniQID and committed before UpdateVERCode runs,
                        // because its onPostExecute reads this value back for the message.
                        editor.putString("uniQID", String.valueOf(code));
                        editor.commit();

                       //Send to webservice
                        try {
                            // The phone and code go to the service, and the chain continues only
                            // if it answers true.
                            new UpdateVERCode().execute(prefPhone,String.valueOf(code));

                        }catch (Exception ex){
                            Alert("ERROR VERIFYING",ex.toString());

                        }
                    } catch (Exception e) {

                    }
                } else {
                    // Reached for any non-null reply other than true.
                    Alert("VERIFICATION FAILED", "Its seems like we can't verify your phone number," +
                            "please ensure you are registered for our CloudPESA services.");
                }
            }catch (Exception x){

            }

    }
    }
}
