/*
 * Logs a member in by PIN through two SOAP calls to the address held in GlobalSettings. onCreate
 * first checks stored registration keys and may forward to SaccoVerify or Confirm instead.
 * Otherwise LoginFn checks the PIN and connectivity and starts VerifyPhone, whose success chains
 * into LoginAsync with a password derived from phone, verification code, PIN and sacco ID. On
 * success the phone and PIN are saved in GlobalSettings and MainActivity opens. The PIN, phone and
 * sacco ID are fields shared by the UI thread and both background tasks; a bottom bar opens LnCalc
 * or FindusA without logging in.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.authentication.Confirm;
import com.pribezo.nafakasacco.authentication.SaccoVerify;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginUserActivity extends AppCompatActivity {

    Button btnLogin;
    EditText inputPin;
    private TextInputLayout inputLayoutPassword;
    private LinearLayout linearLayout;


    private boolean conn = false;

    /**
     * Static, so the address set in onCreate is shared by every instance and read by both
     * background tasks.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    String SURE_SOAP_ACTION_LOG = SURE_WSDL_NAMESPACE + "Login";
    String SURE_METHOD_LOG = "Login";

    String SURE_SOAP_ACTION_VERIFY = SURE_WSDL_NAMESPACE + "VerifySaccoMembership";
    String SURE_METHOD_VERIFY = "VerifySaccoMembership";

    /**
     * PhoneSTR is assigned twice in onCreate; the value read last, from the UserPhone preference,
     * is the one sent to the server.
     */
    String PhoneSTR = "", SaccoidSTR = "", pinSTR;

    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        if(toolbar!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        linearLayout = (LinearLayout) findViewById(R.id.linearlayout);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigationbottom);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LoginUserActivity.this);
        // RK and VCode come from the default shared preferences, and absent keys return the ""
        // default.
        String rKey = preferences.getString("RK", "");
        String vCode = preferences.getString("VCode", "");

        // Routes by stored state. No RK goes to SaccoVerify, and RK without VCode goes to Confirm.
        // RK with a VCode longer than five characters also goes to SaccoVerify. Only RK with a
        // VCode of one to five characters stays here for PIN entry.
        if (rKey != null && rKey != "") {
            if (vCode != null && vCode != "") {
                if (vCode == null || vCode.length() > 5) {
                    Intent saccoV = new Intent(getApplicationContext(), SaccoVerify.class);
                    saccoV.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(saccoV);
                    // finish() does not return, so the rest of onCreate still runs before this
                    // activity closes.
                    finish();
                }
            } else {
                Intent CfM = new Intent(getApplicationContext(), Confirm.class);
                CfM.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(CfM);
                finish();
            }
        } else {
            Intent saccoV = new Intent(getApplicationContext(), SaccoVerify.class);
            saccoV.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(saccoV);
            finish();
        }
        PhoneSTR = preferences.getString("UserPhone", "");
        inputPin = (EditText) findViewById(R.id.loginPassword);
        CountDownTimer timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }

    /**
     * Reads the PIN into pinSTR when the button is tapped; both background tasks read that field
     * later. An empty PIN shows a snackbar and sends nothing. Otherwise connectivity is checked
     * first, so no request starts while offline.
     */
    public void LoginFn(View view) {
        btnLogin = (Button) findViewById(R.id.btnLogin);
        pinSTR = inputPin.getText().toString();

        if (pinSTR.equals("") || pinSTR == null) {
            Snackbar snackbar = Snackbar
                    .make(linearLayout, "Please enter PIN", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
            // The OK action has an empty handler, so tapping it only dismisses the snackbar.
            snackbar.setActionTextColor(Color.YELLOW);

            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            conn = new InternetConnStatus(this).Connecting();
            if (conn) {
                try {
                    // The phone and sacco ID become params[0] and params[1] in VerifyPhone's
                    // doInBackground.
                    new VerifyPhone()
                            .execute(PhoneSTR, SaccoidSTR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Alert("Connection Problem", "No Internet connection");
            }
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Both items open screens that need no login. Only the FindusA intent sets CLEAR_TOP,
            // and any other item id returns false.
            switch (item.getItemId()) {
                case R.id.navigation_loancalc:
                    Intent intentbranch = new Intent(getApplicationContext(), LnCalc.class);
                    startActivity(intentbranch);
                    return true;
                case R.id.navigation_findus:
                    Intent intentfinds = new Intent(getApplicationContext(), FindusA.class);
                    intentfinds.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentfinds);
                    return true;
            }
            return false;
        }
    };

    /**
     * Shows a non-cancelable dialog whose OK button only dismisses it, so the user stays on the
     * login screen to retry.
     */
    public void Alert(String title, String text) {
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(text);
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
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
     * First step: asks the server whether the phone is registered for this sacco. The
     * ProgressDialog is bound to the outer activity when the task is built on the UI thread, and
     * it is shown before the request starts.
     */
    private class VerifyPhone extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(LoginUserActivity.this);
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Verifying Phone Number...");
            dialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String reslt = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_VERIFY);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 format the envelope the way .NET ASMX services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION_VERIFY, envelope);
                // A SOAP fault leaves reslt null, as does any thrown exception, so onPostExecute
                // reports both as a server error. Otherwise the last property of the response body
                // becomes the answer string.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int n = SOAPRes.getPropertyCount();
                    reslt = SOAPRes.getProperty(n - 1).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return reslt;
        }

        @Override
        protected void onPostExecute(String res) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (res == null) {
                Alert("SERVER ERROR", "Error connecting to server.");
            } else if (res.equalsIgnoreCase("true")) {
                try {
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(LoginUserActivity.this);
                    String vcode = preference.getString("VCode", "");
                    // Only a case-insensitive "true" gets here. The phone, stored VCode, PIN and
                    // sacco ID are joined with colons and passed to generatePassword with the
                    // phone as the second argument. LoginAsync then runs with the result and the
                    // VCode.
                    String info = PhoneSTR + ":" + vcode + ":" + pinSTR + ":" + GlobalSettings.getSaccoID();
                    String password = CheckEncryption.generatePassword(info, PhoneSTR);

                    new LoginAsync().execute(password, vcode);
                } catch (Exception ex){
                    // Log.e uses the message as both tag and text; an exception without a message
                    // prints its stack trace instead.
                    if(ex.getMessage()==null)
                        ex.printStackTrace();
                    else
                        Log.e(ex.getMessage(), ex.getMessage());
                }
            } else {
                // Any reply other than true ends the login at this step.
                Alert("Login Failed", "Please ensure you are registered for SURE-PESA Services.");
            }
        }
    }

    /**
     * Second step: submits the derived password with the PIN and sacco ID, then acts on the
     * server's reply.
     */
    private class LoginAsync extends AsyncTask<String, Void, String>{
        private final ProgressDialog dialog = new ProgressDialog(LoginUserActivity.this);
        @Override
        protected void onPreExecute() {
            dialog.setMessage("Verifying PIN...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOG);
                // params[0], the generated password, is sent under the phone property. The PIN and
                // sacco ID come from the outer fields, not from params.
                request.addProperty("phone", params[0]);
                request.addProperty("pin", pinSTR);
                request.addProperty("SaccoID", SaccoidSTR);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION_LOG, envelope);
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int n = SOAPRes.getPropertyCount();
                    // Parsed the same way as in VerifyPhone: the last response property is taken,
                    // and the result stays null on a fault or exception.
                    result = SOAPRes.getProperty(n - 1).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (res == null) {
                Alert("SERVER ERROR", "Error connecting to server.");
            } else if (res.equalsIgnoreCase("true")) {
                try {
                    // The phone and PIN are stored in GlobalSettings only after the server accepts
                    // them, where other screens read them.
                    GlobalSettings.setPhone(PhoneSTR);
                    GlobalSettings.setPIN(pinSTR);

                    Intent mainCls = new Intent(getApplicationContext(), MainActivity.class);
                    // This activity is not finished here, and the intent sets no clearing flag.
                    startActivity(mainCls);

                } catch (Exception ex){
                    if(ex.getMessage()==null)
                        ex.printStackTrace();
                    else
                        Log.e(ex.getMessage(), ex.getMessage());
                }
            } else if (res.equalsIgnoreCase("incorrect")) {
                // "incorrect" and every other unrecognised reply show the same message.
                Alert("Login Failed", "Verification Failed. Please ensure you input correct PIN");
            } else {
                Alert("Login Failed", "Verification Failed. Please ensure you input correct PIN");
            }
        }
    }


}
