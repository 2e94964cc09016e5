/*
 * Calls the "LoansGuaranteed" SOAP operation for the phone and SaccoID held in GlobalSettings and
 * shows the reply rows in a list. onCreate reads the phone, SaccoID and service URL, then builds a
 * credential from the phone, the stored "VCode" preference, the PIN and the SaccoID. When
 * InternetConnStatus reports a connection, it starts getLoansGuaranteed. That task makes the call
 * off the main thread, and its onPostExecute copies each reply element as a string into
 * miniStmtStr. SplitValues then splits each row on ":::" into three parallel lists, which Display
 * turns into MiniStatementMD rows behind a LoansAdapter. The Close button of every Alert dialog
 * leads back to LoansActivity.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.custobjects.MiniStatementMD;
import com.pribezo.nafakasacco.madapter.LoansAdapter;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoanGuarantee extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_LOANSGUARANTEED = "LoansGuaranteed";
    private static final String SURE_SOAP_ACTION_LOANSGUARANTEED = "http://tempuri.org/LoansGuaranteed";
    /**
     * Static, and set in onCreate from GlobalSettings.getGLURL() before the task starts;
     * doInBackground reads it as the endpoint, so that assignment must come first.
     */
    private static String SURE_SOAP_ADDR = null;
    CardView minstmtCdv;
    private ListView lstloangurantee;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    String rslt;
    String[] array;
    private boolean internetStatus = false;
    private ListView lstmyoans;
    private LoansAdapter adapter;

    TextView lGUname,lGUano,lGUaamount;
    private ListView lstloangurantor;
    String[] accSArray;
    /**
     * Raw reply rows, one string per response element. The list is created in onCreate and only
     * appended to in onPostExecute, never cleared.
     */
    private List<String> miniStmtStr;
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;
    /**
     * Row i holds the split of miniStmtStr.get(i). The three-slot inner arrays made at allocation
     * are replaced by whatever split returns.
     */
    private String[][] miniStmtArr;
    /**
     * PhoneSTR first holds the plain phone, then onCreate replaces it with the generatePassword
     * result; that value is what gets sent as the "phone" property.
     */
    String PhoneSTR="",SaccoidSTR="";
    int clickcount=0;
    int rotationAngle=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_guarantor);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Loan Guaranteed");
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
        miniStmtStr = new ArrayList<String>();
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR=GlobalSettings.getGLURL();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored "VCode", the empty default leaves the second field of info blank.
        String uCode = sharedPreferences.getString("VCode", "");

        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        PhoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        lGUname=(TextView) findViewById(R.id.txtlguaName);
        lGUano=(TextView) findViewById(R.id.txtLguano);
        lGUaamount=(TextView) findViewById(R.id.txtlguaamount);

        // Without a connection no request is made, and the screen stays empty with no alert.
        internetStatus = new InternetConnStatus(LoanGuarantee.this).Connecting();
        if (internetStatus) {
            try {
                new getLoansGuaranteed().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns SaccoidSTR followed by the current local time as 14 digits, from year to second. Two
     * calls within the same second give the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }
    /**
     * Rebuilds the three parallel lists from miniStmtStr. A row such as "LN01:::Name:::5000" gives
     * "LN01", "Name" and "5000"; fields past the third are ignored. A row with fewer than two
     * separators makes index 1 or 2 throw ArrayIndexOutOfBoundsException, which onPostExecute
     * catches and turns into an alert.
     */
    public void SplitValues(){
        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();

        if (miniStmtStr.size() < 1) {
            Alert("No Data Found");
        } else {
            this.miniStmtArr = new String[miniStmtStr.size()][3];
            for (int i = 0; i < miniStmtStr.size(); i++) {
                this.miniStmtArr[i] = miniStmtStr.get(i).split(":::");
                miniStmtDt.add(miniStmtArr[i][0]);
                miniStmtDs.add(miniStmtArr[i][1]);
                miniStmtAmounts.add(miniStmtArr[i][2]);
            }
            Display();
        }
    }

    /**
     * Header labels are set only when rows exist. Each MiniStatementMD takes the first, second and
     * third fields of one row in order, and a new LoansAdapter replaces any earlier one on the
     * list.
     */
    public void Display(){
        if (!miniStmtStr.isEmpty()) {
            lGUano.setText("LN NO");
            lGUname.setText("Name");
            lGUaamount.setText("AMOUNT");
        }
        lstloangurantor=(ListView) findViewById(R.id.lstLoanqurantor);
        ArrayList<MiniStatementMD> miniStmtDatModel = new ArrayList<MiniStatementMD>();

        for (int i = 0; i < miniStmtStr.size(); i++) {
            MiniStatementMD mdl = new MiniStatementMD(miniStmtDt.get(i), miniStmtDs.get(i), miniStmtAmounts.get(i));
            miniStmtDatModel.add(mdl);
        }
        adapter = new LoansAdapter(LoanGuarantee.this, miniStmtDatModel);
        lstloangurantor.setAdapter(adapter);
    }

    /**
     * The dialog cannot be cancelled, so only Close dismisses it. Close starts LoansActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, and any exception while building or showing the dialog is printed
     * and dropped.
     */
    public void Alert(String txt) {
        try {
            AlertDialog.Builder bldr = new AlertDialog.Builder(LoanGuarantee.this);
            AlertDialog adlg = bldr.create();
            adlg.setCancelable(false);
            adlg.setMessage(txt);
            adlg.setButton("Close", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), LoansActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            adlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class getLoansGuaranteed extends AsyncTask<String, Void, SoapObject> {
        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute, after any alert has
         * been raised.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanGuarantee.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading,Please wait...");
            dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {

            // This stays null if building the request, the call, or the cast fails; onPostExecute
            // reads null as a connection error.
            SoapObject reslt = null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANSGUARANTEED);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);

                Log.d("MINsaccoID", params[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOANSGUARANTEED, envelope);

                // If the response is not a SoapObject, the cast throws ClassCastException, which
                // is caught here and leaves reslt null.
                reslt = (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                Alert(e.getMessage());

            }
            return reslt;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            // No return follows, so a null result goes on into the try block, where
            // result.toString() throws and control reaches the catch.
            if (result == null) {
                Alert("Sorry,an error occured while connecting to the server.");

            }
            try {

                Log.d("ANSWER", result.toString());
                // "INSUFFICIENT" is tested on the first element, so that reply never reaches row
                // parsing; a reply with no elements goes on to the connection alert.
                if (result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")) {
                    Alert("You have insufficient balance to use this service.");
                } else if (result.getPropertyCount() > 0) {
                    // When the first element prints as "anyType{}", nothing is added and no alert
                    // is raised, so the list stays empty.
                    if (!result.getProperty(0).toString().equals("anyType{}")) {
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            // All elements are kept, but rslt ends holding only the last one.
                            miniStmtStr.add(result.getProperty(i).toString());
                            rslt = result.getProperty(i).toString();
                        }
                        try {
                            // Any parse failure inside SplitValues or Display surfaces here as the
                            // fetch-failure alert instead of the outer generic one.
                            SplitValues();
                        } catch (Exception e) {
                            Alert("Failed to fetch guarantor information ,please try again later !");
                        }
                    }

                } else {
                    Alert("Could not connect to the server");
                }
            } catch (Exception e) {
                // A null result has had its alert above; a reply that cannot be read gets one here.
                if (result != null) {
                    Alert("No data was found ,please try again later !");
                }
            }
            // This runs on every path, since both catch blocks fall through to it.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


}
