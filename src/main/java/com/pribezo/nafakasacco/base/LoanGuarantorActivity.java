/*
 * Calls the "LoanGuarantors" SOAP operation for the phone and SaccoID from GlobalSettings and
 * lists each returned row under "LN NO", "Name" and "AMOUNT" headers. onCreate gathers the
 * endpoint and builds the phone credential through CheckEncryption.generatePassword. When
 * connected, it starts getGuarantors, which makes the call in doInBackground and hands the
 * SoapObject to onPostExecute. Reply elements become strings in miniStmtStr, SplitValues breaks
 * each on ":::" into three parallel lists, and Display binds them through a LoansAdapter. Error
 * and empty cases go through Alert, whose Close button opens LoansActivity.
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

public class LoanGuarantorActivity extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_STATEMENT_LOANGUARANTORS = "LoanGuarantors";
    private static final String SURE_SOAP_ACTION_LOANGURANTORS = "http://tempuri.org/LoanGuarantors";
    /**
     * Static endpoint, assigned in onCreate before getGuarantors runs; the background call depends
     * on it being set by then.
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
     * The reply rows in arrival order. Nothing clears this list, so rows build up only within one
     * activity instance.
     */
    private List<String> miniStmtStr;
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;
    /**
     * Each entry is the array returned by split for the matching row, not the preallocated
     * three-slot array.
     */
    private String[][] miniStmtArr;
    /**
     * PhoneSTR is overwritten in onCreate with the generated credential, so the "phone" property
     * carries that value rather than the raw number.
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
            toolbar.setTitle("Loan Guarantors");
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
        // A missing "VCode" preference yields "", which leaves an empty field between the two
        // colons around it in info.
        String uCode = sharedPreferences.getString("VCode", "");

        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        PhoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        lGUname=(TextView) findViewById(R.id.txtlguaName);
        lGUano=(TextView) findViewById(R.id.txtLguano);
        lGUaamount=(TextView) findViewById(R.id.txtlguaamount);

        // The request is sent only when Connecting() returns true; otherwise the screen shows no
        // rows and no message.
        internetStatus = new InternetConnStatus(LoanGuarantorActivity.this).Connecting();
        if (internetStatus) {
            try {
                // An exception from starting the task is swallowed here with no log or alert.
                new getGuarantors().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Builds SaccoidSTR plus the time formatted "yyyyMMddHHmmss", so results differ only from one
     * second to the next.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }
    /**
     * Resets the three lists, then fills them field by field. For example, "LN02:::Name:::1200"
     * adds "LN02", "Name" and "1200". A row lacking a third field throws on index 2, and
     * onPostExecute reports that as having no guarantors.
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
     * Headers change only when rows exist. One MiniStatementMD is made per row, pairing index i of
     * the three lists, so the lists must have equal length, which SplitValues ensures.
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
        adapter = new LoansAdapter(LoanGuarantorActivity.this, miniStmtDatModel);
        lstloangurantor.setAdapter(adapter);
    }

    /**
     * The dialog is non-cancellable; pressing Close dismisses it and opens LoansActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing LoansActivity instance.
     * Failures while showing it are only printed.
     */
    public void Alert(String txt) {
        try {
            AlertDialog.Builder bldr = new AlertDialog.Builder(LoanGuarantorActivity.this);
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

    private class getGuarantors extends AsyncTask<String, Void, SoapObject> {
        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute, whichever branch runs.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanGuarantorActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading,Please wait...");
            dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {

            // A null return covers any failure of the request, the transport call or the
            // SoapObject cast.
            SoapObject reslt = null;
            try {

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_STATEMENT_LOANGUARANTORS);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);

                Log.d("MINsaccoID", params[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOANGURANTORS, envelope);

                // A reply whose body is not a SoapObject fails this cast and is treated like any
                // other failure.
                reslt = (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                Alert(e.getMessage());

            }
            return reslt;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            if (result == null) {
                // Execution continues after this alert, and the null result then throws inside the
                // try below.
                Alert("Sorry,an error occured while connecting to the server.");

            }
            try {

                Log.d("ANSWER", result.toString());
                // "INSUFFICIENT" is checked on the first element, so that reply is never parsed as
                // rows; a reply with no elements goes on to the connection alert.
                if (result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")) {
                    Alert("You have insufficient balance to use this service.");
                } else if (result.getPropertyCount() > 0) {
                    // A first element printing as "anyType{}" is treated as an empty reply and
                    // gets the "No transactions Found." alert.
                    if (!result.getProperty(0).toString().equals("anyType{}")) {
                        for (int i = 0; i < result.getPropertyCount(); i++) {
                            miniStmtStr.add(result.getProperty(i).toString());
                            // rslt is overwritten on each pass and so holds only the final
                            // element.
                            rslt = result.getProperty(i).toString();
                        }
                        try {
                            // Any failure while splitting or displaying rows is reported with the
                            // no-guarantors message.
                            SplitValues();
                        } catch (Exception e) {
                            Alert("You have no Guarantors !");
                        }
                    } else {

                        Alert("No transactions Found.");
                    }

                } else {
                    Alert("Could not connect to the server");
                }
            } catch (Exception e) {
                // Any exception while reading a reply ends here with a generic alert; a null
                // result has had its own alert above.
                if (result != null) {
                    Alert("No data was found ,please try again later !");
                }
            }
            // Reached after every branch, including both catch paths, so the progress dialog is
            // closed once the reply is handled.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


}
