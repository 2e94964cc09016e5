/*
 * Withdraws cash from a member's account through two SOAP calls made on background threads.
 * onCreate reads the phone, sacco ID and service address from GlobalSettings and replaces the
 * phone with a string built by CheckEncryption. If a connection exists, it starts getAccounts,
 * whose reply fills the account spinner through SplitItems and setAccFromData. The spinner
 * listener keeps the chosen account number and name in fields. onClick checks the amount, asks for
 * confirmation, then runs transFunds with the list from setRequestParameters. transFunds turns the
 * server's one-word reply into a dialog, and every outcome dialog closes the screen when
 * dismissed.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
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

public class WithdrawalActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener{




    /**
     * Entries are built in SplitItems as two parts joined by ": ", and the selection listener
     * splits them on ":" to fill SelectedACCNoFromSTR and SelectedNameFromSTR.
     */
    private Spinner AccFromSPN;
    private EditText  AmountToET;
    Button BTNwithdrawal;
    List<String> AcctsList;
    List<String> AcctNoList;
    Calendar calander;
    List<String> AccNamesList;
    SimpleDateFormat simpledateformat;
    private String[][] AccountsArr;
    /**
     * Holds the raw accounts reply between getAccounts.onPostExecute and SplitItems; being static,
     * it is shared by all instances of this activity.
     */
    private static String result = "";


    /**
     * Set once in onCreate; the confirmation dialog reuses this value and does not check the
     * connection again.
     */
    private boolean conn= false;

    /**
     * Starts as the plain phone, then onCreate replaces it with the generated string, which is
     * what both SOAP requests send as the phone.
     */
    String PhoneSTR = "";
    String SaccoidSTR = "";
    /**
     * Empty until the spinner reports a selection; onClick will not go on while it is empty.
     */
    String SelectedACCNoFromSTR = "";
    String SelectedNameFromSTR= "";
    String SelectedACCNoToSTR = "";
    String SelectedACCNameToSTR = "";
    /**
     * Parsed in setRequestParameters and reused in the success message, so it appears in double
     * form, e.g. an input of 100 shows as 100.0.
     */
    double AmountSTR = 0;


    private static String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/WithdrawCash";
    private static String SURE_SOAP_ACTION = "http://tempuri.org/WSSAccount";
    private static String SURE_METHOD_ACCTS = "WSSAccount";
    private static String SURE_METHOD_TRANSFER = "WithdrawCash";
    /**
     * Filled from GlobalSettings in onCreate; both tasks build their HttpTransportSE from it, so
     * they must start after onCreate has set it.
     */
    private static String SURE_SOAP_ADDR = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Withdraw cash");
        setSupportActionBar(toolbar);

        //Enable the Up button (you use an arrow instead of
        // the typical hamburger)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();

        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        // verification code
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The four values are joined with ':' in the order phone, code, PIN, sacco ID, and the
        // phone is also passed on its own as the second argument.
        String uCode = preferences.getString("VCode", "");
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" +
                GlobalSettings.getPIN()+ ":" + GlobalSettings.getSaccoID();
        // encrypt details
        PhoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        AcctsList = new ArrayList<String>();
        AcctNoList = new ArrayList<String>();
        AccNamesList   = new ArrayList<String>();

        AccFromSPN = (Spinner) findViewById(R.id.myAccTransactWithdrawMyPhoneSelAccSpinner);
        AmountToET = (EditText) findViewById(R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt);
        BTNwithdrawal = (Button) findViewById(R.id.myAccTransactWithdrawToMyPhoneBtn);
        BTNwithdrawal.setOnClickListener(this);

        // Accounts are requested only when connected; otherwise the alert closes the screen once
        // OK is pressed.
        conn = new InternetConnStatus(this).Connecting();
        if (conn) {
            try {
                new getAccounts().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Appends a 14-digit yyyyMMddHHmmss timestamp to the sacco ID, so two calls in the same second
     * return the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }

    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Replaces the spinner's adapter with one over the given list and attaches its own listener. A
     * Spinner reports its first position once an adapter is set, so the first entry is stored even
     * if the user never touches the spinner.
     */
    public void setAccFromData(List<String> accountFrom) {
        //creating adapter
        ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(this, R.layout.spinner_items, accountFrom);

        //attaching adapter to Spinner
        accFROMAD.setDropDownViewResource(R.layout.spinner_item);
        AccFromSPN.setAdapter(accFROMAD);
        AccFromSPN.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // For example, the entry "123: Savings" splits into "123" and " Savings",
                        // so the stored name keeps its leading space; an entry with no ':' throws
                        // at the second index.
                        String[] splititem = AccFromSPN.getSelectedItem().toString().split(":");
                        SelectedACCNoFromSTR = splititem[0];
                        SelectedNameFromSTR = splititem[1];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


    }

    /**
     * The spinner gets its own anonymous listener in setAccFromData, so these activity-level
     * callbacks stay empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    /**
     * Only the first two ':::'-separated parts are used, which gives one spinner entry; e.g.
     * "123:::Savings" becomes "123: Savings". A reply without ':::' throws here, and
     * getAccounts.onPostExecute catches it.
     */
    private void SplitItems (){
        String [] array = result.split(":::");

        AccNamesList.add(array[0] + ": " + array[1]);

        setAccFromData(AccNamesList);
    }

    /**
     * Reads the amount from the field again, after onClick has checked that it parses, and builds
     * the list that transFunds reads by position. Index 3 repeats PhoneSTR and is sent as accTO.
     */
    public ArrayList<String> setRequestParameters() {

        AmountSTR = Double.parseDouble(AmountToET.getText().toString());
        ArrayList<String> RQData = new ArrayList<String>();
        RQData.add(PhoneSTR);// 0
        RQData.add(SaccoidSTR);// 1
        RQData.add(SelectedACCNoFromSTR);// 2
        RQData.add(PhoneSTR);// 3
        RQData.add(String.valueOf(AmountSTR));// 4
        RQData.add(SelectedNameFromSTR);// 5

        return RQData;
    }

    /**
     * The dialog cannot be cancelled, so only OK dismisses it, and OK also finishes the activity;
     * every path that shows this alert therefore leaves the screen.
     */
    public void Alert(String title, String text) {
        try {
            AlertDialog adialog = new AlertDialog.Builder(WithdrawalActivity.this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);
            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WithdrawalActivity.this.finish();
                }
            });
            adialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        String Amount = AmountToET.getText().toString().trim();
        // Checks run in this order: account chosen, amount not empty, amount a number, amount at
        // least 50. An amount of exactly 50 passes.
        if (SelectedACCNoFromSTR == null || SelectedACCNoFromSTR.equals("")) {
            Toast.makeText(this, "Please select Account From", Toast.LENGTH_LONG).show();
        } else if (Amount.equals("")) {
            AmountToET.setError(getString(R.string.error_empty));

        } else if (!Amount.matches("[0-9]*\\.?[0-9]+")) {
            // Reached when the text does not match the pattern: "50." , "-5" and "1,000" fail it,
            // while ".5" and "50.25" pass and go on to the minimum check.
            AmountToET.setError("Invalid amount");
        } else if (Double.parseDouble(AmountToET.getText().toString().trim()) < 50) {
            // For example, "49.99" parses to a value below 50 and stops here with no request sent.
            AmountToET.setError("Amount should be greater than 50");
        } else {

            try {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);

                // set dialog message
                alertDialogBuilder
                        .setMessage("Do you want to withdraw " + Amount
                                + " from " + SelectedNameFromSTR);
                // Only Yes sends a request; No just closes the dialog and leaves the form as it
                // was.
                alertDialogBuilder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                try {
                                    // This uses the connection state captured in onCreate, not a
                                    // fresh check.
                                    if (conn) {
                                        new transFunds()
                                                .execute(setRequestParameters());
                                    } else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }

                                } catch (Exception ex) {
                                    // An exception raised while building the parameters or
                                    // starting the task lands here, and its alert closes the
                                    // screen.
                                    Alert("CONNECTION FAILED", ex.getMessage());
                                }

                            }
                        });
                alertDialogBuilder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

            } catch (Exception ex) {
                ex.printStackTrace();
            }



        }
    }

    /**
     * Sends the withdrawal on a background thread; params[0] is the list from
     * setRequestParameters, read at fixed indexes 0 to 5.
     */
    private class transFunds extends AsyncTask<ArrayList<String>, Void, String> {

        /**
         * Shown in onPreExecute and dismissed at the start of onPostExecute, so it stays up for
         * the length of the call.
         */
        private final ProgressDialog dlgg = new ProgressDialog(WithdrawalActivity.this);

        @Override
        protected void onPreExecute() {

            this.dlgg.setMessage("Sending request...");
            this.dlgg.show();


        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {


            SoapObject request = null;
            String result = null;
            try {
                // The property order follows the list indexes: 0 phone, 1 saccoID, 2 accFROM, 3
                // accTO, 4 amount, 5 accNAME; every value but the phone is trimmed.
                request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                request.addProperty("phone", params[0].get(0));
                request.addProperty("saccoID", params[0].get(1).trim());
                request.addProperty("accFROM", params[0].get(2).trim());
                request.addProperty("accTO", params[0].get(3).trim());
                request.addProperty("amount", params[0].get(4).trim());
                request.addProperty("accNAME", params[0].get(5).trim());
                // Create envelope

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // Sets ksoap2's .NET encoding style for the request, used together with the SOAP
                // 1.1 envelope.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                try {
                    ht.call(SURE_SOAP_ACTION_TRANSFER, envelope);
                    // A SOAP fault and any exception both return null, which onPostExecute shows
                    // as a connection failure.
                    if (envelope.bodyIn instanceof SoapFault) {
                        return null;
                    } else {
                        SoapObject SOAPRes = (SoapObject) envelope.bodyIn;

                        int n = SOAPRes.getPropertyCount();
                        // Only the last property of the response is read; e.g. with three
                        // properties, index 2 is used.
                        result = String.valueOf(SOAPRes.getProperty(n - 1)).trim();
                        return result;
                    }
                } catch (Exception e) {

                    return null;
                }
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String res) {


            try {

                // The progress dialog is dismissed before any status check, so it closes on every
                // branch.
                if (this.dlgg.isShowing()) {
                    this.dlgg.dismiss();
                }

                // Replies are matched case-insensitively after trimming. The recognised values are
                // TRUE, insufficient, pending, failed and limit. No reply (null) means the call
                // failed; anything else gets the generic failure alert.
                if (res == null) {
                    Alert("FAILED", "Could not connect to the server");
                } else if (res.toLowerCase().trim().equalsIgnoreCase("TRUE")) {


                    // The amount and account number come from the activity's fields at this
                    // moment, not from the list that was sent.
                    String msg = "Dear Customer, your request to withdraw KES " + AmountSTR + " from Acc: " + SelectedACCNoFromSTR + " has been received and is being processed. " +
                            "You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";

                    // The SweetAlertDialog is used only on API 10 and below, and newer devices get
                    // the plain Alert; both close the screen when confirmed.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {

                        new SweetAlertDialog(WithdrawalActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Success!")
                                .setContentText(msg)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        WithdrawalActivity.this.finish();
                                    }
                                })
                                .show();

                    } else {

                        Alert("Completed", msg);

                    }




                } else if (res.toLowerCase().trim().equalsIgnoreCase("insufficient")) {

                    // Same version split as the success branch, with the error style.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {



                        new SweetAlertDialog(WithdrawalActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("You have insufficient funds.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        WithdrawalActivity.this.finish();
                                    }
                                })
                                .show();

                    } else {

                        Alert("Failed. ", "You have insufficient funds.");

                    }


                } else if (res.toLowerCase().trim().equalsIgnoreCase("pending")) {

                    // A pending reply follows the same version split and finishes the screen on
                    // confirm.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {



                        new SweetAlertDialog(WithdrawalActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("You have pending transaction.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        WithdrawalActivity.this.finish();
                                    }
                                })
                                .show();

                    } else {

                        Alert("Failed. ", "You have pending transaction.");

                    }




                } else if (res.toLowerCase().trim().equalsIgnoreCase("failed")) {

                    // The server's "failed" reply is shown as a not-found message and, like every
                    // Alert, closes the screen.
                    Alert("Failed. ", "Server Could not be found.");

                }
                else if (res.toLowerCase().trim().equalsIgnoreCase("limit")) {

                    // The limit reply uses the same two dialog forms as the other refusals.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {



                        new SweetAlertDialog(WithdrawalActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("Amount has exceeded limit of withdrawal.")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        WithdrawalActivity.this.finish();
                                    }
                                })
                                .show();

                    } else {

                        Alert("Limit Exceeded. ", "Amount has exceeded limit of withdrawal.");

                    }


                } else {

                    // Any other reply, such as an empty string or an unknown word, ends here.
                    Alert("Failed. ", "an error occured processing your request.");
                }

            } catch (Exception ex) {
                // Exceptions while showing the result are only logged, and the screen stays open.
                ex.printStackTrace();
            }


        }


    }

    /**
     * Fetches the member's accounts with urls[0] as phone and urls[1] as sacco ID, using the same
     * SOAP handling as transFunds but the accounts action.
     */
    private class getAccounts extends AsyncTask<String, Void, String> {

        private final ProgressDialog dlgg = new ProgressDialog(WithdrawalActivity.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            SoapObject request = null;
            String reslt = null;
            try {
                request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);
                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);
                Log.d("saccoID", urls[1]);

                // Create envelope

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                try {
                    ht.call(SURE_SOAP_ACTION, envelope);
                    // A fault or any exception gives null, which onPostExecute turns into a retry
                    // toast.
                    if (envelope.bodyIn instanceof SoapFault) {
                        return null;
                    } else {
                        SoapObject SOAPRes = (SoapObject) envelope.bodyIn;

                        int n = SOAPRes.getPropertyCount();

                        // As in transFunds, only the last response property is kept, and
                        // SplitItems parses it later.
                        reslt = String.valueOf(SOAPRes.getProperty(n - 1)).trim();

                        return reslt;
                    }
                } catch (Exception e) {

                    return null;
                }
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(String res) {

            try {
                // A null reply only shows a toast; the spinner stays empty, so onClick keeps
                // asking for an account.
                if (res == null) {

                    Toast.makeText(WithdrawalActivity.this,
                            "Failed to load accounts please retry again....: ",
                            Toast.LENGTH_LONG).show();

                } else {


                    // Stored in the shared field first, because SplitItems reads the reply from
                    // there and takes no argument.
                    result = res;
                    SplitItems();

                }
            } catch (Exception ex) {

                // An exception with no message is only logged; one with a message shows a toast,
                // and neither closes the screen.
                if (ex.getMessage() == null) {

                    ex.printStackTrace();
                } else {
                    Toast.makeText(WithdrawalActivity.this,
                            "Unable to get Accounts....: ", Toast.LENGTH_LONG)
                            .show();
                }
            }

        }

    }

}
