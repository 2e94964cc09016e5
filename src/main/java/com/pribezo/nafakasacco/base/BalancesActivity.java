/*
 * Fetches the member's account balances over SOAP and shows them as a list of description and
 * amount rows. onCreate derives the phone credential from the stored settings, checks connectivity
 * once and starts getBals. Its onPostExecute either alerts on a marker or an empty reply, or
 * copies each returned property into balLST and calls SplitACC. SplitACC splits each entry on
 * ":::" into the parallel lists accDescrSTR and BalanceLST, and ShowB turns them into
 * AccBalancesMD rows for AccBalanceAdp. Every Alert closes the activity when dismissed.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.pribezo.nafakasacco.madapter.AccBalanceAdp;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BalancesActivity extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static; onCreate overwrites it from GlobalSettings before getBals can use it.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_METHOD_BALANCE = "Balance";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/Balance";
    /**
     * Each row is replaced by the array that split returns, so a row can be longer or shorter than
     * 2.
     */
    private String[][] balArray;
    /**
     * Holds the result of the single connectivity check in onCreate; it is not checked again.
     */
    private boolean conn = false;
    private String phoneSTR = null;
    private String saccoIDSTR = null;

    private ListView accLV;
    private AccBalanceAdp adapter;
    /**
     * SplitACC fills accDescrSTR and BalanceLST in step, one entry per balLST entry, and ShowB
     * reads all three at the same index i.
     */
    private List<String> accDescrSTR, accNoSTR, BalanceLST;
    /**
     * Raw reply strings, one per response property, in the order the server returned them.
     */
    private List<String> balLST;


    TextView descrTV, balanTV, amountTV;
    CardView balCDV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balances);

        balLST = new ArrayList<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Balances");
            this.setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            /*Navigate Back*/
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        balCDV = (CardView) findViewById(R.id.card_view_bals);

        phoneSTR = GlobalSettings.getPhone();
        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR =GlobalSettings.getGLURL();
        /*encryption*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uCode = sharedPreferences.getString("VCode", "");
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();
        // phoneSTR now holds the derived credential, built from phone, the stored VCode, PIN and
        // sacco ID, and getBals sends it as phone.
        phoneSTR= CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        descrTV = (TextView) findViewById(R.id.accNameTV);
        balanTV = (TextView) findViewById(R.id.accNameLabelTV);
        amountTV = (TextView) findViewById(R.id.amountTV);

        InternetConnStatus cns = new InternetConnStatus(this);
        conn = cns.Connecting();
        // When offline, Alert closes the screen and no request is made.
        if (conn) {
            try {
                // The lists at the end of onCreate are created after this call. onPostExecute
                // runs on the main thread only after onCreate returns, so they exist by the time
                // SplitACC fills them.
                new getBals().execute(phoneSTR, saccoIDSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

        accDescrSTR = new ArrayList<>();
        accNoSTR = new ArrayList<>();
        BalanceLST = new ArrayList<>();
    }


    /*Split acc method*/
    public void SplitACC() {
        try {
            // A first entry without the ":::" separator (such as "anyType{}", an empty reply) is
            // treated as no data. Only the first entry is tested.
            if (!balLST.get(0).contains(":::")) {
                Alert("No Data Found", "Could not load data");
            } else {
                // For example, "Deposits:::1500.00" gives the description Deposits and the balance
                // 1500.00, which ShowB shows as KES 1500.00. A later entry without the separator
                // splits into one element, so reading index 1 throws, the empty catch swallows it
                // and ShowB is not reached.
                balArray = new String[balLST.size()][2];
                for (int i = 0; i < balLST.size(); i++) {
                    balArray[i] = balLST.get(i).split(":::");
                    accDescrSTR.add(balArray[i][0]);
                    BalanceLST.add(balArray[i][1]);
                }
            }
            ShowB();
        } catch (Exception e) {

        }
    }

    /**
     * The card holding the list becomes visible only when there is at least one entry. Each row
     * pairs a description with a KES-prefixed balance from the same index, so the three lists must
     * be the same length.
     */
    public void ShowB() {
        if (!balLST.isEmpty()) {
            balCDV.setVisibility(View.VISIBLE);
        }
        accLV = (ListView) findViewById(R.id.ballist);

        ArrayList<AccBalancesMD> dataModel = new ArrayList<>();

        for (int i = 0; i < balLST.size(); i++) {
            AccBalancesMD mdl = new AccBalancesMD(accDescrSTR.get(i), "Balance:", "KES " + BalanceLST.get(i));
            dataModel.add(mdl);
        }

        adapter = new AccBalanceAdp(this, dataModel);
        accLV.setAdapter(adapter);
    }

    /**
     * Close dismisses the dialog and finishes the activity, and the dialog cannot be cancelled any
     * other way, so every alert ends the screen.
     */
    public void Alert(String title, String text) {
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setCancelable(false);
            ad.setTitle(title);
            ad.setMessage(text);

            ad.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            ad.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class getBals extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dialog = new ProgressDialog(BalancesActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Getting Balances...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            // Any exception, such as a SOAP fault thrown by getResponse or a failed cast, is
            // swallowed and leaves result null.
            SoapObject result = null;
            try {
                //Request Object
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_BALANCE);

                // Data to upload

                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);

                //Envelope generation
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                //Http Transport
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);

                //Invocation
                transport.call(SURE_SOAP_ACTION, envelope);
                // The cast expects a complex object whose properties are the balance entries.
                result = (SoapObject) envelope.getResponse();
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(SoapObject res) {

            if(res==null){
                Alert("FAILED"," An error occured while processing request, kindly retry later.");
            }else {
                // The first property also serves as a status. REFEXISTS and INSUFFICIENT are
                // markers matched in any letter case, and anything else is taken as balance data.
                if (res.getPropertyCount() > 0) {
                    String ref=res.getProperty(0).toString();
                    if (ref.equalsIgnoreCase("REFEXISTS")){
                        // an existing request shows nothing
                    }else if(ref.equalsIgnoreCase("INSUFFICIENT")){
                        Alert("FAILED","You have insufficient funds to request for this service.");
                    }else{
                        // Every property, including the first, is copied as text into balLST
                        // before SplitACC parses it.
                        for (int j = 0; j < res.getPropertyCount(); j++) {
                            balLST.add(res.getProperty(j).toString());
                            Log.d("Result", res.getProperty(j).toString());
                        }
                        SplitACC();
                    }

                } else {
                    // A response with no properties is reported as a connection failure.
                    Alert("FAILED", "Could not connect to the server.");
                }
            }
            // The progress dialog is dismissed last, after any alert has been shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }


}
