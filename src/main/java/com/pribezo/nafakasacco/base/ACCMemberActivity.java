/*
 * Loads a member's personal details and account list from the SOAP service and shows them in two
 * lists on one screen. onCreate reads the service address and sacco ID from GlobalSettings, builds
 * the derived phone value and, if a network is up, starts the details task. That task's
 * onPostExecute starts the accounts task only after a good details reply, so the two calls never
 * overlap. Both tasks go through the static CallList and check replies with HasRows, whose alerts
 * close the screen on a failed or empty reply. Rows are kept as raw strings in detailsLST and
 * accountsLST and become models only when ShowDetails or ShowAccounts rebuilds an adapter.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.custobjects.AccountsMD;
import com.pribezo.nafakasacco.custobjects.MemberDetailsMD;
import com.pribezo.nafakasacco.madapter.AccMemberAdpt;
import com.pribezo.nafakasacco.madapter.AccountsAdpt;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The dashboard's account-information tile. A MemberDetails call fills the details list
 * ("label:::value" rows), then a MemberAccounts call fills the accounts list
 * ("accountNo:::accountName" rows). Both send the derived phone value and the sacco ID.
 */
public class ACCMemberActivity extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static so that the static CallList can read it; it stays null until onCreate copies the
     * address from GlobalSettings, which happens before either task is started.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_METHOD_DETAILS = "MemberDetails";
    private static final String SURE_SOAP_ACTION_DETAILS = SURE_WSDL_NAMESPACE + SURE_METHOD_DETAILS;
    private static final String SURE_METHOD_ACCOUNTS = "MemberAccounts";
    private static final String SURE_SOAP_ACTION_ACCOUNTS = SURE_WSDL_NAMESPACE + SURE_METHOD_ACCOUNTS;

    private boolean conn = false;
    private String phoneSTR = null;
    private String saccoIDSTR = null;

    private ListView detailsLV, accountsLV;
    private AccMemberAdpt detailsAdapter;
    private AccountsAdpt accountsAdapter;
    /**
     * Raw "a:::b" reply rows, cleared and refilled by each task before the matching Show method
     * parses them.
     */
    private List<String> detailsLST, accountsLST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_member);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Account Info");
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

        detailsLV = (ListView) findViewById(R.id.accMemberDetailsLV);
        accountsLV = (ListView) findViewById(R.id.accMemberAccountsLV);
        detailsLST = new ArrayList<>();
        accountsLST = new ArrayList<>();

        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        /*encryption*/
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An absent "VCode" preference gives an empty string, so the info value then has an empty
        // second field between two colons.
        String uCode = sharedPreferences.getString("VCode", "");
        // Four fields joined by single colons in a fixed order: phone, code, PIN, sacco ID;
        // changing the order or the separator changes the derived value that is sent.
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        // The derived value, not the raw phone, is sent as "phone" by both calls.
        phoneSTR = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

        // Checked once: with no connection no call is made, and the alert's Close button finishes
        // the screen.
        conn = new InternetConnStatus(this).Connecting();
        if (conn) {
            try {
                new getMemberDetails().execute(phoneSTR, saccoIDSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /** Splits "label:::value" rows into the details list. */
    public void ShowDetails() {
        // A fresh model list and adapter are built on each call, so calling again after refilling
        // detailsLST replaces what is shown rather than appending to it.
        ArrayList<MemberDetailsMD> dataModel = new ArrayList<>();
        for (int i = 0; i < detailsLST.size(); i++) {
            // Example: "Name:::Jane Wanjiru Kamau" splits into ["Name", "Jane Wanjiru Kamau"]; a
            // row with no ":::" or ending in ":::" gives one part, since split drops trailing
            // empty strings, so its value becomes ""; text after a second ":::" is dropped.
            String[] parts = detailsLST.get(i).split(":::");
            String label = parts[0];
            String value = parts.length > 1 ? parts[1] : "";
            dataModel.add(new MemberDetailsMD(label, value));
        }
        detailsAdapter = new AccMemberAdpt(this, dataModel);
        detailsLV.setAdapter(detailsAdapter);
    }

    /** Splits "accountNo:::accountName" rows into the accounts list. */
    public void ShowAccounts() {
        ArrayList<AccountsMD> dataModel = new ArrayList<>();
        for (int i = 0; i < accountsLST.size(); i++) {
            // Example: "0290100002:::Holiday Savings Account" gives accountNo "0290100002" and
            // accountName "Holiday Savings Account"; short rows are handled as in ShowDetails.
            String[] parts = accountsLST.get(i).split(":::");
            String accountNo = parts[0];
            String accountName = parts.length > 1 ? parts[1] : "";
            // AccountsAdpt shows getLabel as the account name and getName as the number.
            dataModel.add(new AccountsMD(accountName, accountNo));
        }
        accountsAdapter = new AccountsAdpt(this, dataModel);
        accountsLV.setAdapter(accountsAdapter);
    }

    /** Not cancelable; Close finishes the screen. */
    public void Alert(String title, String text) {
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            // With cancel off, Back cannot dismiss the alert, so Close is the only way out and it
            // ends the screen.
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

    /**
     * Checks a list reply. Returns true when it holds rows; otherwise shows the matching alert
     * (which finishes the screen) and returns false.
     */
    private boolean HasRows(SoapObject res) {
        if (res == null) {
            Alert("FAILED", " An error occured while processing request, kindly retry later.");
            return false;
        }
        // A reply counts as empty when it has no properties or its first property's text is
        // "anyType{}".
        if (res.getPropertyCount() == 0 || res.getProperty(0).toString().equals("anyType{}")) {
            Alert("No Data Found", "Could not load data");
            return false;
        }
        return true;
    }

    /** Makes one list call with the derived phone and the sacco ID; null on any failure. */
    private static SoapObject CallList(String method, String action, String phone, String saccoID) {
        SoapObject result = null;
        try {
            // The request element is the method name in the tempuri namespace and carries two
            // parameters, phone then saccoID.
            SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, method);
            request.addProperty("phone", phone);
            request.addProperty("saccoID", saccoID);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // ksoap2's switch for talking to a .NET service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // A new transport per call, pointed at the address onCreate stored; it runs from
            // doInBackground, off the UI thread, as Android requires for network work.
            HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
            transport.call(action, envelope);
            // The cast expects a structured reply; a primitive reply or a fault ends in the catch,
            // so the caller sees null just as for a network error.
            result = (SoapObject) envelope.getResponse();
        } catch (Exception e) {
        }
        return result;
    }

    private class getMemberDetails extends AsyncTask<String, Void, SoapObject> {
        /**
         * Built with the task object, which happens on the UI thread in onCreate.
         */
        private final ProgressDialog dialog = new ProgressDialog(ACCMemberActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Getting member details...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            // urls holds the phone and sacco ID in the order passed to execute; swapping them
            // would send each under the other's name.
            return CallList(SURE_METHOD_DETAILS, SURE_SOAP_ACTION_DETAILS, urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(SoapObject res) {
            // The progress dialog is closed before HasRows runs, so an error alert never sits
            // under it.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (HasRows(res)) {
                // Property i of the reply becomes row i, so the list keeps the server's order.
                detailsLST.clear();
                for (int i = 0; i < res.getPropertyCount(); i++) {
                    detailsLST.add(res.getProperty(i).toString());
                    Log.d("Details", res.getProperty(i).toString());
                }
                // The details list is filled before the accounts call starts.
                ShowDetails();
                // The accounts follow once the details are in.
                new getMemberAccounts().execute(phoneSTR, saccoIDSTR);
            }
        }
    }

    private class getMemberAccounts extends AsyncTask<String, Void, SoapObject> {
        /**
         * A separate dialog per task; this one is built inside the details task's onPostExecute,
         * on the UI thread, just after the details dialog closed.
         */
        private final ProgressDialog dialog = new ProgressDialog(ACCMemberActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Getting accounts...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... urls) {
            return CallList(SURE_METHOD_ACCOUNTS, SURE_SOAP_ACTION_ACCOUNTS, urls[0], urls[1]);
        }

        @Override
        protected void onPostExecute(SoapObject res) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // A failed or empty accounts reply still closes the whole screen through the alert,
            // even though the details are already shown.
            if (HasRows(res)) {
                accountsLST.clear();
                for (int i = 0; i < res.getPropertyCount(); i++) {
                    accountsLST.add(res.getProperty(i).toString());
                    Log.d("Accounts", res.getProperty(i).toString());
                }
                ShowAccounts();
            }
        }
    }
}
