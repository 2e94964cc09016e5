package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Sends an emergency loan request for an amount the member enters, after they confirm it. The
 * request button validates that the field is not empty, then shows a Confirm/Cancel dialog. Only
 * on Confirm is connectivity checked and SendRequest started with the list that setRQParams
 * builds: phone at index 0 and amount at index 1. The sacco id is read from a field instead. The
 * task posts phone, sacco id and trimmed amount to the SOAP service and returns "SUCCESS" only
 * when the reply's last property is "true". onPostExecute then shows a sent or failed alert.
 */
public class EmergencyLoanActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static so SendRequest can read it; it is assigned in onCreate from GlobalSettings before any
     * request can be sent.
     */
    private static String SURE_SOAP_ADDR =null;
    private static final String SURE_WSDL_NAMESPACE="http://tempuri.org/";
    private static final String SURE_METHOD_ADV_LOAN = "EmergencyLoanRequest";
    private static final String SURE_SOAP_ACTION="http://tempuri.org/EmergencyLoanRequest";
    private Button requestBT;
    private EditText requestedAmtET;
    /**
     * Phone and sacco id are loaded once in onCreate; the amount is refreshed from the field each
     * time setRQParams runs.
     */
    private String requestedAmountSTR,SaccoidSTR = null,PhoneSTR = null;
    private boolean internetStatusBLN = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_loan);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Emergency Loan");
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

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        // ********************************INITIALIZE COMPONENTS************************************
        requestedAmtET  = findViewById(R.id.emergeLnAmountET);
        requestBT       = findViewById(R.id.emergeRequestBT);
        requestBT.setOnClickListener(this);
    }

    //*****************************SET REQUEST PARAMS*******************************
    public ArrayList <String> setRQParams()
    {
        // Reads the field when the user confirms, not when the button was first pressed, so the
        // amount sent is the field's current text. It is sent trimmed, so " 5000 " becomes "5000".
        requestedAmountSTR = requestedAmtET.getText().toString();
        ArrayList<String> RQData = new ArrayList<String>();
        RQData.add(PhoneSTR);
        RQData.add(requestedAmountSTR);
        return RQData;
    }

    //**************************ON REQUEST BUTTON*******************************************
    @Override
    public void onClick(View view)
    {
        // Only an empty field is rejected here; any non-empty text, including spaces or
        // non-digits, goes on to the confirmation dialog.
        if ((!requestedAmtET.getText().toString().equals("") && (requestedAmtET.getText().toString() != null )))
        {
            //*****************ALERT DIALOG**********************************
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //****************CHECK NETWORK STATUS************************************************
                            InternetConnStatus iConnStatus = new InternetConnStatus(EmergencyLoanActivity.this);
                            // Connectivity is checked when the user confirms, so a connection lost
                            // between tapping the button and confirming is still caught.
                            internetStatusBLN = iConnStatus.Connecting();
                            if (internetStatusBLN)
                            {
                                try
                                {
                                    //****************CALL ASYNC TASK TO SEND REQUEST*********************************************
                                    new SendRequest().execute(setRQParams());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                Alert("NO INTERNET CONNECTION","Please check internet connection and try again");
                            }

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            //*****************DISMISS ALERT***********************
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The confirmation shows the raw field text, so it can differ from the trimmed amount
            // that is sent.
            builder.setMessage("Please confirm Request of KSH "+ requestedAmtET.getText().toString()).setPositiveButton("Confirm", dialogClickListener)
                    .setNegativeButton("Cancel", dialogClickListener).show();
        }
        else
        {
            //****************SHOW ERROR**************************************
            requestedAmtET.setError(getString(R.string.error_empty));
        }
    }

    //***************************SHOW ALERT*************************************
    public void Alert(String title, String text)
    {
        try{
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(text);
            // Here the OK button only closes the dialog and the activity stays open, so the user
            // can retry or enter another amount.
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    //*********************SERVER METHOD CALL*****************************************
    private class SendRequest extends AsyncTask<ArrayList<String> , Void, String> {
        /**
         * Created with the activity as context so it can appear over the loan screen while the
         * request runs.
         */
        private final ProgressDialog dialog = new ProgressDialog(EmergencyLoanActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Sending Request...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(ArrayList<String> ... params) {

            String reslt = null;
            try {

                    //**************CALL TO SERVER******************
                    SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ADV_LOAN);
                    request.addProperty("phone",params[0].get(0));
                    // Taken from the field rather than from params, so the params list only needs
                    // phone and amount.
                    request.addProperty("saccoID",SaccoidSTR);
                    request.addProperty("amount", params[0].get(1).trim());
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                    httpTransport.call(SURE_SOAP_ACTION,envelope);
                    // A SOAP fault leaves the result null, which onPostExecute reports as a failed
                    // request.
                    if (!(envelope.bodyIn instanceof SoapFault))
                    {
                        SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                        int n = SOAPRes.getPropertyCount();
                        // **********************GET LAST VALUE IN THE SET*************************
                        if (String.valueOf(SOAPRes.getProperty(n-1)).trim().equalsIgnoreCase("true"))
                        {
                            reslt = "SUCCESS";
                        }
                        else
                            {
                                Alert("REQUEST FAILED","Request not successful, please try again later");
                            }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            return reslt;
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                // The progress dialog is dismissed before any alert, so the two dialogs are never
                // shown together.
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                if (result != null && result.toLowerCase().trim().equalsIgnoreCase("SUCCESS"))
                {
                    Alert("SENT","Dear Customer,your loan request has been received and is being processed.You will receive a notification once your request is complete.");
                    // The amount is cleared only on success, so after a failure the entered value
                    // stays for a retry.
                    requestedAmtET.getText().clear();
                }
                else
                {
                    Alert("FAILED","Request not successful, please try again later");
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }
    }
}
