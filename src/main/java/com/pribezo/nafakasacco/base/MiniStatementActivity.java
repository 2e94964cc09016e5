/*
 * Fetches and shows a member's mini statement. onCreate builds a credential from stored values
 * and, if the device reports a connection, starts a background SOAP call to the Ministatement
 * operation with that credential and the sacco ID. Each property of the reply is appended to
 * miniStmtStr. SplitValues then cuts every row into index-aligned date, description and amount
 * lists, and Display turns those lists into MiniStatementMD rows for the list view. Status replies
 * and failures go to Alert, whose Close button ends the activity.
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
import android.support.annotation.RequiresApi;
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
import com.pribezo.nafakasacco.madapter.MiniStatementAdapter;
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

public class MiniStatementActivity extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * The SOAPAction header is the namespace with the operation name appended, the form the
     * .NET-style envelope below is paired with.
     */
    private static final String SURE_SOAP_ACTION =  SURE_WSDL_NAMESPACE+ "Ministatement";
    private static final String SURE_METHOD_STATEMENT = "Ministatement";
    /**
     * Static and null until onCreate copies the server address from GlobalSettings; doInBackground
     * reads it from here, so it has to be set before execute() runs.
     */
    private static String SURE_SOAP_ADDR = null;

    private boolean internetStatus= false;
    String PhoneSTR = "";
    String SaccoidSTR = "";
    /**
     * miniStmtStr holds the raw reply rows; the other three lists are its columns, and entry i of
     * each list belongs to the same transaction.
     */
    private List<String> miniStmtStr,miniStmtDt,miniStmtDs,miniStmtAmounts;
    private String miniStmtArr[][];

    private MiniStatementAdapter adapter;
    private ListView miniStmtListv;
    SimpleDateFormat simpledateformat;
    Calendar calander;
    TextView dateTV,descTV,amountTV;
    CardView minstmtCdv;
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_statement);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Mini Statement");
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
        minstmtCdv = findViewById(R.id.card_view_statement);
        miniStmtStr = new ArrayList<>();
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String uCode = settings.getString("VCode","");
        // Phone, verification code, PIN and sacco ID are joined with ':' in that order. The value
        // derived from them replaces the plain phone number in PhoneSTR and is what the service
        // receives as 'phone'.
        String info = GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();
        PhoneSTR =CheckEncryption.generatePassword(info,GlobalSettings.getPhone());
        dateTV = findViewById(R.id.dateTitle);
        descTV = findViewById(R.id.DescTitle);
        amountTV = findViewById(R.id.amountTitle);
        InternetConnStatus status = new InternetConnStatus(this);
        internetStatus = status.Connecting();
        // Without a reported connection no request is made and no alert appears, so the list stays
        // empty.
        if(internetStatus){
            try{new getMiniStatement().execute(PhoneSTR,SaccoidSTR);}
            catch (Exception e){}
        }
    }

    /**
     * Appends the current local time as yyyyMMddHHmmss, a 14-digit suffix with one-second
     * resolution, to the sacco ID; two calls within the same second return the same string.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }

    public void SplitValues(){
        minstmtCdv.setVisibility(View.VISIBLE);
        miniStmtDt = new ArrayList<>();
        miniStmtDs =new ArrayList<>();
        miniStmtAmounts= new ArrayList<>();
        // split replaces each row array with its own, so a row may hold more than three parts;
        // only the first three are read. An entry with fewer than three parts throws, and the
        // catch in onPostExecute shows an alert.
        miniStmtArr= new String[miniStmtStr.size()][3];
        // For example, the entry "A:::B:::C" gives date A, description B and amount C, each added
        // at the same index of its list.
        for (int i=0;i<miniStmtStr.size();i++){
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);
        }
        Display();
    }

    public void Display(){
        // Column headings are filled only when there is at least one row.
        if(!miniStmtStr.isEmpty()){
            dateTV.setText("DATE");
            descTV.setText("DESCRIPTION");
            amountTV.setText("AMOUNT");
        }
        miniStmtListv= findViewById(R.id.miniStatementList);
        ArrayList<MiniStatementMD> miniStmtDatModel = new ArrayList<>();
        // The loop runs over miniStmtStr's size, so it relies on SplitValues having added exactly
        // one item per entry to each column list.
        for (int i=0;i<miniStmtStr.size();i++){
            MiniStatementMD mdl = new MiniStatementMD(miniStmtDt.get(i),miniStmtDs.get(i),miniStmtAmounts.get(i));
            miniStmtDatModel.add(mdl);
        }
        adapter = new MiniStatementAdapter(MiniStatementActivity.this,miniStmtDatModel);
        miniStmtListv.setAdapter(adapter);
    }

    /**
     * The dialog cannot be cancelled, so Close is the only way out; it also finishes the activity,
     * so every alert ends this screen.
     */
    public void Alert(String msg){
        try{
            android.app.AlertDialog adlg = new android.app.AlertDialog.Builder(this).create();
            adlg.setCancelable(false);
            adlg.setMessage(msg);
            adlg.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }});
            adlg.show();
        }
        catch (Exception e){e.printStackTrace();}
    }

    private class getMiniStatement extends AsyncTask< String, Void,SoapObject> {
        private final ProgressDialog dialog = new ProgressDialog(MiniStatementActivity.this);

        @Override
        protected void onPreExecute(){
            dialog.setMessage("Loading,Please wait...");
            dialog.show();
        }
        @Override
        protected SoapObject doInBackground( String... urls ) {
            // Any failure while building, sending or reading the call is swallowed and yields
            // null, including a reply that is not a SoapObject and so fails the cast.
            // onPostExecute then reports it.
            SoapObject reslt = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_STATEMENT);
                request.addProperty("phone",urls[0]);
                request.addProperty("saccoID",urls[1]);

                Log.d("MINsaccoID",urls[1]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 encode the request in the form ASP.NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(SURE_SOAP_ADDR).call(SURE_SOAP_ACTION, envelope);

                reslt = (SoapObject) envelope.getResponse();
            } catch(Exception e) {}
            return reslt;
        }
        @Override
        protected void onPostExecute( SoapObject result) {
            // There is no return after this alert, so a null result falls into the try, where
            // result.toString() throws and lands in the catch below.
            if ( result == null )
            {
                Alert("Sorry,an error occured while connecting to the server.");
            }
            try
            {
                Log.d("ANSWER",result.toString());
                // The INSUFFICIENT status word is checked before the properties are treated as
                // statement rows.
                if(result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")){
                    Alert("You have insufficient balance to use this service.");
                }
                else
                if ( result.getPropertyCount() > 0 )
                {
                    // ksoap2 prints an empty element as "anyType{}", so a first property like this
                    // means the service sent no rows.
                    if(!result.getProperty(0).toString().equals("anyType{}")){
                        for (int i=0;i<result.getPropertyCount();i++){
                            // Rows are appended rather than replacing earlier ones; the task runs
                            // once per onCreate, so the list starts empty.
                            miniStmtStr.add(result.getProperty(i).toString());
                        }
                        SplitValues();
                    }
                    else{
                        Alert("No transactions Found.");
                    }

                }
                else{
                    Alert("Could not connect to the server");

                }
            }
            catch(Exception e) {
                // A null result has had its alert above; a reply that cannot be read gets one here.
                if (result != null) {
                    Alert("No data was found ,please try again later !");
                }
            }
            // Every branch above reaches this line because the catch absorbs errors, so the
            // progress dialog is closed whatever the reply was.
            if ( dialog.isShowing() ){dialog.dismiss();}
        }
    }


}
