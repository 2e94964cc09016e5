/*
 * Screen where the user types a verification code and has it checked by a SOAP web service.
 * FuncVerification validates the field, reads the stored UserPhone preference and checks
 * connectivity. It then starts OneTimeCode, which posts the code, phone and sacco ID to
 * ValidateCode on a background thread. When the service answers "true", the code is saved under
 * VCode and the login activity replaces this screen; every other outcome shows an alert. The
 * service address and sacco ID are taken from GlobalSettings in onCreate.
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
import android.view.View;
import android.widget.EditText;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.base.LoginUserActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Confirm extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static and assigned in onCreate, so it stays null until an instance of this activity has
     * been created.
     */
    private static String SURE_SOAP_ADDR=null;
    String SURE_METHOD_VALIDATE = "ValidateCode";
    /**
     * SOAPAction value: the WSDL namespace followed by the method name, matching
     * SURE_METHOD_VALIDATE.
     */
    String SURE_SOAP_ACTION="http://tempuri.org/ValidateCode";
    EditText codeET;
    String codeSTR;
    String PhoneSTR="";
    String SaccoidSTR="";

    private boolean conn = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View so it can serve as a click handler. Checks run in order: empty, then shorter
     * than five characters, then connectivity. Only the last path sends a request.
     */
    public void FuncVerification(View view){
        codeET =(EditText)findViewById(R.id.verify);
        codeSTR = codeET.getText().toString();

        if(codeSTR==null || codeSTR.isEmpty()){
            codeET.setError(getString(R.string.error_empty));
        }else if(codeSTR.length() <5){
            codeET.setError("Invalid Code");
        }else{
             // UserPhone is written by VerifySacco in SaccoVerify in +254 form. The empty-string
             // default is sent if that step never stored a number.
             String phoneNo = PreferenceManager.getDefaultSharedPreferences(this).getString("UserPhone","");

                // Connectivity is checked before a task is started, so no request is made while
                // offline.
                conn = new InternetConnStatus(Confirm.this).Connecting();
                if(conn==true){
                    //Call validate code method
                    new OneTimeCode().execute(codeSTR,phoneNo,SaccoidSTR);
                }else{
                    Alert("Internet Connection", "No internet connection!");
                }

        }
    }
    /**
     * Shows a modal alert that back presses and outside touches cannot dismiss. Only its Close
     * button closes it, and any exception while building or showing it is printed and ignored.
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
     * Runs the ValidateCode call off the UI thread. The progress dialog is visible from
     * onPreExecute until onPostExecute.
     */
    private class OneTimeCode extends AsyncTask<String,Void,String>{
        /**
         * Built with the enclosing activity as context, so the task keeps a reference to this
         * Confirm instance while it runs.
         */
        private final ProgressDialog dlg = new ProgressDialog(Confirm.this);

        @Override
        protected void onPreExecute() {
            dlg.setMessage(" Please Wait...");
            dlg.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String res = null;

            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_VALIDATE);
                // Parameter order must match the execute call: code, phone, sacco ID.
                request.addProperty("code", strings[0]);
                request.addProperty("phone", strings[1]);
                request.addProperty("saccoID", strings[2]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);

                // dotNet switches ksoap2 to the element and namespace style expected by .NET
                // services.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION,envelope);

                // A SoapFault body leaves res null. Otherwise the last property of the response is
                // used, e.g. index 2 when there are three properties.
                if(!(envelope.bodyIn instanceof SoapFault)){
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    // A response with zero properties makes the index -1. The resulting exception
                    // is swallowed below, so null is returned.
                    int i = SOAPRes.getPropertyCount();
                    res = SOAPRes.getProperty(i - 1).toString();
                }


            }catch (Exception e){

            }

            // Any transport, parse or cast failure is swallowed, so null here only means no usable
            // answer was obtained.
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }

            // Null covers connection errors, SOAP faults and empty responses alike.
            if(result==null){
                Alert("CONNECTION PROBLEM","Internal Server Error");
            }else if(result.equalsIgnoreCase("true")){
                try {
                    SharedPreferences vcode = PreferenceManager.getDefaultSharedPreferences(Confirm.this);
                    SharedPreferences.Editor editor = vcode.edit();
                    // Stores the code that the service just accepted under VCode before this
                    // screen closes.
                    editor.putString("VCode", codeSTR);
                    editor.commit();

                    //Login
                    Intent actVlogin = new Intent(getApplicationContext(), LoginUserActivity.class);
                    startActivity(actVlogin);
                    // finish removes this screen, so pressing back from login does not return
                    // here.
                    finish();
                }catch(Exception e){

                }
            }else{
                // Any reply other than true, such as "false", ends here.
                Alert("VALIDATION FAILED", "Could not validate Code");
            }
        }
    }

}
