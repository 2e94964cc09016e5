/*
 * Runs a screen that moves funds from the user's own account to another account number through
 * three SOAP calls made in sequence. On creation, getWSSAccount fetches the source account and its
 * name. On the button press, onClick checks the inputs and asks for confirmation. getmemberNo then
 * looks up the destination account's name for a second confirmation, and transFunds sends the
 * transfer and turns the reply into an alert. The fields hold the shared state across these steps:
 * the selected accounts, the amount, the connection flag read once at creation, and the static
 * service address.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.dialogs.SweetAlertDialog;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FrontOfficeTransferOTHER extends AppCompatActivity implements View.OnClickListener
{

    /**
     * getmemberNo uses this SOAP action and method name to look up the destination account's
     * holder.
     */
    private static final String SURE_SOAP_ACTION_MEBERNAME = "http://tempuri.org/Memberno";
    private static final String SURE_METHOD_MEMBERNAM = "Memberno";

    /**
     * All three requests share this namespace, and each is paired with its own action and method
     * name below.
     */
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/FosaTransfer";
    private static final String SURE_METHOD_TRANSFER = "FosaTransfer";

    private static final String SURE_SOAP_ACTION_WSS_ACC = "http://tempuri.org/WSSAccount";
    private static final String SURE_METHOD_ACCTS_WSS_ACC = "WSSAccount";


    /**
     * This is static, so every instance and task shares it. It stays null until onCreate reads it
     * from GlobalSettings, so the tasks must only start after that.
     */
    private static String SURE_SOAP_ADDR = null;


    private EditText AmountET,AccountToET;
    private Button TransferBT;
    private TextView AccountFromTV;


    /**
     * onCreate first sets this to the plain phone number and then replaces it with the
     * generatePassword result. Both the account fetch and the transfer send it as the "phone"
     * property.
     */
    String PhoneSTR = "";
    String SaccoidSTR = "";

    String membername = "";
    private boolean conn = false;

    /**
     * getWSSAccount sets the source account. onClick sets the destination from the text field, and
     * both are read again when transFunds reports its result.
     */
    String SelectedACCNoFromSTR = "";
    String SelectedNameFromSTR = "";
    String SelectedACCNoToSTR = "";
    /**
     * setRequestParameters sets this just before a transfer, and transFunds reads it back to build
     * the amount shown in its result messages.
     */
    double AmountSTR = 0;
    private int i = -1;
    Calendar calander;
    SimpleDateFormat simpledateformat;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_office_transfer_other);

        // Initiate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title, the up arrow and back-on-navigation setup run only when the layout contains a
        // toolbar.
        if(toolbar !=null)
        {
            toolbar.setTitle("Other Account");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }


        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        // The stored "VCode" preference defaults to an empty string when it is absent, so it is
        // always present as the second ":"-separated part of info.
        String uCode = PreferenceManager.getDefaultSharedPreferences(this).getString("VCode", "");
        String info = GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();
        // The value built from phone, code, PIN and sacco ID, joined by ":", is passed with the
        // phone number to CheckEncryption.generatePassword. The result overwrites PhoneSTR.
        PhoneSTR =  CheckEncryption.generatePassword(info, GlobalSettings.getPhone());


        AmountET = (EditText) findViewById(R.id.fundsAmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        AccountFromTV = (TextView) findViewById(R.id.accFromTV);
        AccountToET = (EditText) findViewById(R.id.accToET);
        // Adding onclick listeners to buttons
        TransferBT.setOnClickListener(this);
        //The User Internet Connection Status
        conn = new InternetConnStatus(this).Connecting();
        // The connectivity check runs only once, here. The confirm handlers later reuse this
        // stored flag and do not check again.
        if (conn)
        {
            try
            {
                // The account list request is the only automatic call. Until it succeeds,
                // SelectedACCNoFromSTR stays empty, and onClick refuses to proceed.
                new getWSSAccount().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Builds the sacco ID followed by the local time as 14 digits (year, month, day, hour, minute,
     * second). Two calls within the same second therefore return the same value. It also stores
     * the calendar and formatter in fields.
     */
    public String generateRefno()
    {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;

        return strDate;
    }

    /**
     * Builds the list that transFunds reads by position: 0 phone value, 1 sacco ID, 2 source
     * account, 3 destination account, 4 amount. It also records the parsed amount in AmountSTR.
     */
    public ArrayList<String> setRequestParameters()
    {
        // A non-numeric amount throws NumberFormatException here. The confirm handlers that call
        // this method catch it and show its message in an alert. An entry of "1500" is stored as
        // 1500.0 and sent as "1500.0".
        AmountSTR = Double.parseDouble(AmountET.getText().toString());

        ArrayList<String> RQData = new ArrayList<>();

        RQData.add(PhoneSTR);  //0
        RQData.add(SaccoidSTR);//1
        RQData.add(SelectedACCNoFromSTR);//2
        RQData.add(SelectedACCNoToSTR);  //3
        RQData.add(String.valueOf(AmountSTR));  //4

        return RQData;
    }

    //Alerts
    public void Alert(String title, String text){
        // Shows a dialog that cannot be cancelled and closes only through its OK button. Any
        // exception while building or showing it is printed and not thrown.
        try {
            final AlertDialog adialog = new AlertDialog.Builder(this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);
            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adialog.show();
        }catch (Exception ex){
        ex.printStackTrace();
    }

}

    /**
     * The checks run in a fixed order and stop at the first failure: source account set,
     * destination entered, amount entered, and the two accounts different. Only when all pass does
     * a first confirmation dialog appear, and no request is sent before the user confirms.
     */
    @Override
    public void onClick(View view)
    {
        // The destination is read and trimmed on every press. A value with only spaces therefore
        // counts as empty, and a destination matching the source is caught by the same-account
        // check.
        SelectedACCNoToSTR = AccountToET.getText().toString().trim();
        // The source is empty when getWSSAccount failed or has not finished yet, so this is the
        // case that blocks a transfer before the account list loads.
        if(SelectedACCNoFromSTR == null || SelectedACCNoFromSTR.equals("")){
            Toast.makeText(this,"Please select Account From",Toast.LENGTH_LONG).show();
        }else if(SelectedACCNoToSTR == null || SelectedACCNoToSTR.equals("")){
            Toast.makeText(this,"Please enter destination Account",Toast.LENGTH_LONG).show();
        }else if(AmountET.getText().toString() == null || AmountET.getText().toString().equals("")){
            AmountET.setError(getString(R.string.error_empty));

        }else if(SelectedACCNoFromSTR.equals(SelectedACCNoToSTR))
        {
            Toast.makeText(this, "You cannot transfer funds to the same account, kindly select a different account, ", Toast.LENGTH_LONG).show();
        }else
        {
            try
            {
                // Ask the user to confirm before looking up the destination member
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Please Confirm Request");
                alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            //The User Internet Connection Status
                            if (conn)
                            {
                                // The lookup sends the destination account number and sacco ID.
                                // Its result decides whether the second, name-bearing confirmation
                                // is shown.
                                new getmemberNo().execute(SelectedACCNoToSTR, SaccoidSTR);
                            } else
                            {
                                Alert("INTERNET CONNECTION", "No Internet Connection");
                            }

                        } catch (Exception ex)
                        {
                            Alert("INTERNET CONNECTION", ex.getMessage());
                        }


                    }
                });

                // The negative button only closes the dialog, since AlertDialog dismisses itself
                // after a button click.
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }



        }
    }


    //----------------------------------------------- FosaTransfer Transfer ---------------------------------------------------

    private class getmemberNo extends AsyncTask<String, Void, String>
    {
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferOTHER.this);

        protected void onPreExecute()
        {

        }

        /**
         * params[0] is the destination account number and params[1] the sacco ID. The last
         * property of the response body becomes the result. A SoapFault or any exception leaves it
         * null, and onPostExecute reports that as no connection.
         */
        protected String doInBackground(String... params)
        {
            String res = null;
            try
            {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_MEMBERNAM);
                request.addProperty("memberno", params[0]);
                request.addProperty("saccoID", params[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION_MEBERNAME, envelope);

                if (!(envelope.bodyIn instanceof SoapFault))
                {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int cnt = SOAPRes.getPropertyCount();
                    // Only the last property is read, so a response with several properties keeps
                    // just its final one.
                    res = SOAPRes.getProperty(cnt - 1).toString();
                }
            } catch (Exception e)
            {
            }

            return res;
        }

        /**
         * This runs on the UI thread, so it can build dialogs directly from the lookup result and
         * start transFunds from them.
         */
        protected void onPostExecute(String result)
        {
            if (result == null)
            {
                Alert("No Connection ", "Could not connect to server");

            } else
            {
                try
                {
                    // A result of the text "anyType{}" skips everything, so no dialog appears and
                    // the screen stays as it is.
                    if (!result.equals("anyType{}"))
                    {

                        String acctransname = result.split(":::")[0];
                        // This drops the first 15 characters of the part before ":::" and removes
                        // every "}". For example, a 20-character part leaves its last 5
                        // characters. A part shorter than 15 characters throws, and the outer catch
                        // shows a failure alert instead of the confirmation dialog.
                        membername = acctransname.substring(15).replace("}", "");
                        // The amount comes straight from the text field here. The parsed value
                        // used for the transfer is set only when the user confirms.
                        String msg = "You want to transfer amount KES:" + AmountET.getText().toString() + " To account " + SelectedACCNoToSTR + " A/C Name: " + membername ;

                        // API level 10 and below use SweetAlertDialog; newer devices use
                        // AlertDialog. In both, cancelling finishes the activity, and confirming
                        // rechecks conn and catches errors before starting the transfer.
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            new SweetAlertDialog(FrontOfficeTransferOTHER.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Fosa transfer")
                                    .setContentText(msg)
                                    .setCancelText("No")
                                    .setConfirmText("Yes!")
                                    .showCancelButton(true)
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog

                                                    .setTitleText("Cancelled!")
                                                    .setContentText("You have cancelled transaction:")
                                                    .setConfirmText("OK")
                                                    .showCancelButton(false)
                                                    .setCancelClickListener(null)
                                                    .setConfirmClickListener(null)
                                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            // Cancelling closes the whole screen right after
                                            // switching the dialog to its cancelled state.
                                            finish();
                                        }
                                    })
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            try {
                                                if (conn) {
                                                    // setRequestParameters runs here, inside the try
                                                    // block, so a bad amount shows an alert and the task
                                                    // never starts.
                                                    new transFunds().execute(setRequestParameters());
                                                } else {
                                                    Alert("INTERNET CONNECTION", "No Internet Connection");
                                                }
                                            } catch (Exception ex) {
                                                Alert("INTERNET CONNECTION", ex.getMessage());
                                            }
                                        }
                                    })
                                    .show();

                        }else{

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FrontOfficeTransferOTHER.this);
                            alertDialogBuilder.setMessage(msg);
                            alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        //The User Internet Connection Status
                                        if (conn) {
                                            new transFunds().execute(setRequestParameters());
                                        } else {
                                            Alert("INTERNET CONNECTION", "No Internet Connection");
                                        }


                                    } catch (Exception ex) {
                                        Alert("INTERNET CONNECTION", ex.getMessage());
                                    }


                                }
                            });

                            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling here also finishes the activity, just as in the
                                    // other dialog branch, so the user must reopen the screen to
                                    // try again.
                                    finish();
                                }
                            });



                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }

                    }

                } catch (Exception ex)
                {
                    Alert("Failed", "Error trying to process your request");
                }
            }

        }
    }

    /**
     * Sends the transfer request built by setRequestParameters and turns the server's reply into a
     * success or failure alert. A progress dialog covers the network call.
     */
    private class transFunds extends AsyncTask<ArrayList<String>, Void, String>
    {

        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferOTHER.this);

        protected void onPreExecute()
        {

            // The progress dialog cannot be dismissed by the user. It stays up until onPostExecute
            // dismisses it.
            dlgg.setMessage("Loading");
            dlgg.show();
            dlgg.setCancelable(false);
        }


        /**
         * params[0] is the list from setRequestParameters, and indices 0, 2, 3 and 4 are trimmed
         * where needed and sent.
         */
        protected String doInBackground(ArrayList<String>... params)
        {
            String reslt = null;

            try
            {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                request.addProperty("phone", params[0].get(0));
                // The sacco ID is read from the activity field and not from the list.
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("accFROM", params[0].get(2).trim());
                request.addProperty("accTO", params[0].get(3).trim());
                request.addProperty("amount", params[0].get(4).trim());

                Log.d("saccoID", SaccoidSTR);
                Log.d("accFROM", params[0].get(2));
                Log.d("accTO", params[0].get(3));
                Log.d("amount",params[0].get(4));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION_TRANSFER, envelope);

                if (!(envelope.bodyIn instanceof SoapFault))
                {
                    SoapObject SOAPRESULT = (SoapObject) envelope.bodyIn;
                    int n = SOAPRESULT.getPropertyCount();
                    // This is null on a SoapFault or any exception. onPostExecute then reports
                    // that the server could not be reached.
                    reslt = String.valueOf(SOAPRESULT.getProperty(n - 1)).trim();
                }

            }
            catch (Exception ex)
            {

            }
            return reslt;
        }


        /**
         * The progress dialog is dismissed first so that it does not cover whichever alert
         * follows. Any exception while reporting is shown in an "Error" alert and printed.
         */
        protected void onPostExecute(String res)
        {


            try
            {
                // The isShowing check avoids calling dismiss on a dialog that is already closed.
                if (dlgg.isShowing())
                {
                    dlgg.dismiss();
                }


                if (res != null)
                {

                    // Lowercasing before equalsIgnoreCase does not change the result. "TRUE" means
                    // success, "INSUFFICIENT" means too little money, and "ACCINEXISTENT" maps to a
                    // missing recipient. Any other value gives the generic failure.
                    if (res.toLowerCase().trim().equalsIgnoreCase("TRUE"))
                    {
                        final String msg = "Dear Customer, your request to transfer KES " + AmountSTR + " from Account " + SelectedACCNoFromSTR + " to " + SelectedACCNoToSTR + " has been received and is being processed. You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";
                        Alert("success", msg);
                    }
                    else if (res.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT"))
                    {
                        Alert("Failed", "Dear Customer, your request to transfer KES " + AmountSTR + " from Account " + SelectedACCNoFromSTR + " to " + SelectedACCNoToSTR + " has failed because You have insufficient funds in your savings Account to use this service. Thank you for using CloudPESA.");
                    }
                    else
                    {
                        if ((res.toLowerCase().trim().equalsIgnoreCase("ACCINEXISTENT")))
                        {
                            Alert("Failed", "Your request has failed because the recipent account does not exist");
                        } else
                        {
                            Alert("Failed", "Error trying to process your request");
                        }
                    }
                } else
                {
                    // A null result covers both a SoapFault and any exception during the call,
                    // since doInBackground does not tell them apart.
                    Alert("No Connection ", "Could not connect to server");
                }

            }catch (Exception ex)
            {
                Alert("Error", ex.getMessage());
                ex.printStackTrace();
            }

        }
    }

    //------------------------------------ Get WSS Account -------------------------------------------------------------------------------------

    private class getWSSAccount extends AsyncTask<String, Void, String>
    {
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferOTHER.this);

        protected void onPreExecute()
        {

        }

        /**
         * params[0] is the phone value built in onCreate and params[1] the sacco ID. As with the
         * other lookups, only the last response property is kept, and any failure returns null.
         */
        protected String doInBackground(String... params)
        {
            String res = null;
            try
            {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS_WSS_ACC);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION_WSS_ACC, envelope);
                if (!(envelope.bodyIn instanceof SoapFault))
                {
                    SoapObject SOAPRes = (SoapObject) envelope.bodyIn;
                    int cnt = SOAPRes.getPropertyCount();
                    res = SOAPRes.getProperty(cnt - 1).toString();
                }

            } catch (Exception e)
            {
            }

            return res;
        }

        /**
         * On success this sets the source account that onClick needs. A null result shows a
         * no-connection alert, and a parse failure is caught and changes nothing.
         */
        protected void onPostExecute(String result)
        {
            if (result == null)
            {
                Alert("No Connection ", "Could not connect to server");

            } else
            {
                try
                {
                    // The response is expected as "ACCOUNT:::NAME". If the separator is missing,
                    // wssAcc[1] throws before either is stored, so no source account is set and
                    // the label keeps its old text.
                    String[] wssAcc = result.split(":::");
                    SelectedNameFromSTR = wssAcc[1];
                    SelectedACCNoFromSTR = wssAcc[0];

                    // Only the account name is displayed. The account number is kept in
                    // SelectedACCNoFromSTR for the same-account check and the transfer request.
                    AccountFromTV.setText(SelectedNameFromSTR);

                } catch (Exception ex)
                {
                }

            }
        }

    }

}
