/*
 * Lists the member's current loans. onCreate derives a credential from the stored phone,
 * verification code, PIN and sacco ID. If a connection is reported, it starts a background SOAP
 * call to CurrentLoansAPP; otherwise it shows an alert. Each reply property is appended to balLST.
 * SplitACC splits those rows into index-aligned loan number, description, balance and interest
 * lists, and ShowB turns them into labelled AccBalancesMD rows for the list view. Status words and
 * errors go to Alert, whose Close button opens LoansActivity.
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
import com.pribezo.nafakasacco.custobjects.AccBalancesMD;
import com.pribezo.nafakasacco.madapter.loanBalanceAdp;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MyLoansActivity extends AppCompatActivity {
    /**
     * balLST holds the raw reply rows; accDescrSTR, loanno, BalanceLST and interest are its
     * columns, aligned by index, while accNoSTR is only created.
     */
    private List<String> BalanceLST,balLST,accNoSTR,accDescrSTR,loanno,interest;
    private ListView accLV;
    private String[][] balArray;
    private loanBalanceAdp adapter;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static and null until onCreate sets it from GlobalSettings; the background call reads it
     * from here.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_SOAP_ACTION = SURE_WSDL_NAMESPACE +"CurrentLoansAPP";
    private static final String SURE_METHOD_LOANS = "CurrentLoansAPP";

    CardView balCDV;
    private boolean conn = false;
    private String phoneSTR = null,saccoIDSTR=null;

    TextView descrTV,balanTV,amountTV;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_loans);
        // Created before the task starts, since onPostExecute appends reply rows to it.
        balLST = new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            //set action bar
            toolbar.setTitle("My loans");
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

        balCDV = findViewById(R.id.card_view_bals);
        phoneSTR = GlobalSettings.getPhone();
        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String uCode = settings.getString("VCode","");
        String info = GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();
        // The derived credential replaces the plain phone number and is what the service receives
        // as 'phone'.
        phoneSTR =CheckEncryption.generatePassword(info,GlobalSettings.getPhone());
        descrTV = findViewById(R.id.accNameTV);
        balanTV = findViewById(R.id.accNameLabelTV);
        amountTV = findViewById(R.id.amountTV);
        InternetConnStatus status = new InternetConnStatus(this);
        conn = status.Connecting();
        if(conn) {
            try {
                new getLoans().execute(phoneSTR,saccoIDSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{ Alert("NO CONNECTION","No internet connection");}

        // These lists are created after execute() but still in time: onPostExecute, which leads to
        // SplitACC filling them, runs on the main thread only after onCreate has returned.
        accDescrSTR = new ArrayList<>();
        interest = new ArrayList<>();
        loanno = new ArrayList<>();
        accNoSTR = new ArrayList<>();
        BalanceLST= new ArrayList<>();
    }

    public void SplitACC(){
        try {
            // Only the first entry is checked. No ":::" separator means the service sent a status
            // word rather than loan rows.
            if (!balLST.get(0).contains(":::")) {
                Alert("No Data Found", "Could not load data");
            } else {
                // Example: "L1:::Car:::5000:::200" gives loan number L1, description Car, balance
                // 5000 and interest 200. A row with fewer than four parts throws, the empty catch
                // swallows it without an alert, and ShowB is never reached.
                balArray = new String[balLST.size()][4];
                for (int i = 0; i < balLST.size(); i++) {
                    balArray[i] = balLST.get(i).split(":::");
                    interest.add(balArray[i][3]);
                    loanno.add(balArray[i][0]);
                    accDescrSTR.add(balArray[i][1]);
                    BalanceLST.add(balArray[i][2]);
                }
                ShowB();
            }
        }catch (Exception e){}
    }

    /**
     * The card becomes visible only when rows exist. Each row's four texts are built with their
     * label, and the amounts also carry the KES prefix.
     */
    public void ShowB(){
        if(!balLST.isEmpty()){
            balCDV.setVisibility(View.VISIBLE);
        }
        accLV= findViewById(R.id.ballist);
        ArrayList<AccBalancesMD> dataModel = new ArrayList<>();
        for (int i=0;i<balLST.size();i++) {
            AccBalancesMD mdl = new AccBalancesMD(accDescrSTR.get(i),"Loan No:\t\t"+loanno.get(i),"Interest: \t\tKES "+ interest.get(i),"Outstanding Balance: \t\tKES "+BalanceLST.get(i));
            dataModel.add(mdl);
        }
        adapter = new loanBalanceAdp(MyLoansActivity.this, dataModel);
        accLV.setAdapter(adapter);
    }

    /**
     * The dialog cannot be cancelled. Close dismisses it and starts LoansActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above an existing LoansActivity in the
     * task.
     */
    public void Alert(String title, String text){
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(text);
            ad.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent =  new Intent(getApplicationContext(),LoansActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }});
            ad.show();
        }
        catch (Exception e){e.printStackTrace();}
    }

    private class getLoans extends  AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dialog = new ProgressDialog(MyLoansActivity.this);
        @Override
        protected void onPreExecute(){
            dialog.setMessage("Getting loans...");
            dialog.show();
        }
        @Override
        protected SoapObject doInBackground( String... urls ) {
            // Any exception, including a reply that is not a SoapObject, leaves this null for
            // onPostExecute to report.
            SoapObject result = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANS);
                request.addProperty("phone",urls[0]);
                request.addProperty("saccoID",urls[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                new HttpTransportSE(SURE_SOAP_ADDR).call(SURE_SOAP_ACTION, envelope);

                result = (SoapObject) envelope.getResponse();
            } catch(Exception e) {}
            return result;
        }
        @Override
        protected  void onPostExecute( SoapObject res)
        {
            if ( res == null ) {
                Alert("FAILED"," An error occured while processing request, kindly retry later.");
            }
            else {
                // Status words are compared ignoring case. A reply with no properties shows
                // neither an alert nor a list; only the progress dialog closes.
                if (res.getPropertyCount() > 0)
                { if(res.getProperty(0).toString().equalsIgnoreCase("REFEXISTS")){
                    Alert("FAILED","connect to the server.");
                }
                    else if(res.getProperty(0).toString().equalsIgnoreCase("INSUFFICIENT")){
                        Alert("FAILED","You have insufficient funds to request for this service.");
                    }
                else{
                    for (int i=0;i<res.getPropertyCount();i++){
                        balLST.add(res.getProperty(i).toString());
                        Log.d("Result",res.getProperty(i).toString());
                    }
                    SplitACC();
                }
                }
            }
            // Reached after every branch, so the progress dialog closes even when an alert or the
            // list is shown.
            if ( dialog.isShowing() ){ dialog.dismiss(); }
        }
    }
}
