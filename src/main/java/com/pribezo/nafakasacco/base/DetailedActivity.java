/*
 * Shows a member's detailed account statement, fetched from a SOAP web service when the screen
 * opens. onCreate reads the phone, sacco id and service address from GlobalSettings and, if the
 * device reports a connection, starts getDetailedStatement with phone and sacco id. The task's
 * onPostExecute appends each returned row string to miniStmtStr and calls SplitValues. SplitValues
 * breaks every row into date, description and amount lists, then Display turns them into
 * MiniStatementMD models for the list view. Errors and empty results go through Alert, which
 * closes the activity when dismissed.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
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

public class DetailedActivity extends AppCompatActivity {
    /**
     * Static so the background task can read it; it is set in onCreate before the task starts, and
     * no request is built before that.
     */
    private static String SURE_SOAP_ADDR =null;
    private static final String SURE_WSDL_NAMESPACE="http://tempuri.org/";
    private static final String SURE_METHOD_STATEMENT = "DetailedStatement";
    private static final String SURE_SOAP_ACTION="http://tempuri.org/DetailedStatement";
    /**
     * Each row is replaced by the array that split returns, so rows hold whatever number of parts
     * the service sent, not always three.
     */
    private String[][] miniStmtArr;
    /**
     * miniStmtStr holds the raw rows in server order; the other three lists are rebuilt from it by
     * SplitValues and share its indexes.
     */
    private List<String> miniStmtStr,miniStmtDt,miniStmtDs,miniStmtAmounts;
    private ListView miniStmtListv;
    private MiniStatementAdapter adapter;
    TextView descTV,dateTV,amountTV;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    private boolean internetStatus = false;
    String PhoneSTR ="";String SaccoidSTR="";
    CardView minstmtCdv;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_statement);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Detailed Statement");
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
        // Must exist before the task runs, because onPostExecute appends to it and SplitValues and
        // Display read its size.
        miniStmtStr = new ArrayList<String>();
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        dateTV = findViewById(R.id.dateTitle);
        descTV = findViewById(R.id.DescTitle);
        amountTV = findViewById(R.id.amountTitle);
        //*****************CHECK NETWORK STATUS*********************
        InternetConnStatus iConnStatus = new InternetConnStatus(this);
        internetStatus = iConnStatus.Connecting();
        // With no connection the request is never sent and no message is shown; the screen stays
        // as the layout defines it.
        if (internetStatus) {
            try { new getDetailedStatement().execute(PhoneSTR,SaccoidSTR); }
            catch (Exception ex){
            }
        }
    }

    /**
     * Returns the sacco id followed by a 14-digit local timestamp, for example id "S1" yields "S1"
     * plus yyyyMMddHHmmss, so two calls in the same second give the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String mydate = simpledateformat.format(calander.getTime());
        String strDate = SaccoidSTR + mydate;
        return strDate;
    }

    //*********************SPLIT RESULT SET*****************
    public void SplitValues()
    {
        // Makes the statement card visible only once rows have arrived, since SplitValues runs
        // only after a non-empty reply.
        minstmtCdv.setVisibility(View.VISIBLE);
        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();
        miniStmtArr = new String[miniStmtStr.size()][3];

        for(int i=0;i<miniStmtStr.size();i++)
        {
            // Each row must have the form date:::description:::amount; for "d:::Deposit:::500"
            // this gives "d", "Deposit" and "500". A row with fewer than three parts throws here,
            // and the catch in onPostExecute turns that into the "No data was found" alert.
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);
        }
        Display();
    }

    //*********************DISPLAY LISTVIEW*****************************
    public void Display()
    {
        // Column headings are filled in only when there is at least one row.
        if (!miniStmtStr.isEmpty())
        {
            dateTV.setText("DATE");descTV.setText("DESCRIPTION");amountTV.setText("AMOUNT");
        }
        miniStmtListv = findViewById(R.id.miniStatementList);
        ArrayList<MiniStatementMD> miniStmtDatModel= new ArrayList<>();
        for(int i=0;i<miniStmtStr.size();i++)
        {
            MiniStatementMD mdl = new MiniStatementMD(miniStmtDt.get(i),miniStmtDs.get(i),miniStmtAmounts.get(i));
            miniStmtDatModel.add(mdl);
        }
        // A new adapter is built on every call, so the list shows exactly the current contents of
        // miniStmtStr.
        adapter= new MiniStatementAdapter(this, miniStmtDatModel);
        miniStmtListv.setAdapter(adapter);
    }

    //********************GENERATE ALERTS********************************
    public void Alert(String text)
    {
        try{
            AlertDialog adlg = new AlertDialog.Builder(this).create();
            // Not cancelable, so the only way out is the Close button, which also finishes the
            // activity; every alert on this screen ends it.
            adlg.setCancelable(false);
            adlg.setMessage(text);
            adlg.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            adlg.show();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    //********************CONNECT TO WEB SERVICE****************************
    private class getDetailedStatement extends AsyncTask<String, Void, SoapObject> {
        /**
         * Created with the activity as context so it can be shown over this screen during the
         * request.
         */
        private final ProgressDialog dialog = new ProgressDialog(DetailedActivity.this);
        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage("Loading,Please wait...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... urls)
        {
            SoapObject reslt = null;
            try
            {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_STATEMENT);
                request.addProperty("phone", urls[0]);
                request.addProperty("saccoID", urls[1]);
                Log.d("MINphone",urls[0]);
                Log.d("MINsaccoID",urls[1]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 format the request the way .NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                httpTransport.call(SURE_SOAP_ACTION, envelope);

                // The first response value must be a complex object. Any transport failure, SOAP
                // fault or cast failure is caught below and leaves the result null, which
                // onPostExecute reports as a connection error.
                reslt = (SoapObject) envelope.getResponse();
            }
            catch (Exception e)
            {
            }
            return reslt;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            if (result==null)
            {
                Alert("Sorry,an error occured while connecting to the server.");
            }
            try {
                Log.d("ANSWER",result.toString());
                // The "INSUFFICIENT" check on the first property runs before the empty-response
                // checks; a reply with no properties goes on to the connection alert.
                if (result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")) // Check Balance
                {
                    Alert("You have insufficient balance to use this service.");
                } else
                {
                    if (result.getPropertyCount()>0) // Check Response is Empty
                    {
                        // ksoap2 prints an empty complex element as "anyType{}", so a first
                        // property with that text is taken to mean there are no transactions.
                        if (!result.getProperty(0).toString().equals("anyType{}"))
                        {
                            for(int i=0;i<result.getPropertyCount();i++)
                            {
                                miniStmtStr.add(result.getProperty(i).toString());
                            }
                            SplitValues();
                        }
                        else
                        {
                            Alert("No transactions Found.");
                        }
                    }
                    else
                    {
                        Alert("Could not connect to the server");
                    }
                }
            }
            catch (Exception ex)
            {
                // A null result has had its alert above; a reply that cannot be read gets one here.
                if (result != null) {
                    Alert("No data was found ,please try again later !");
                }
            }
            // Reached after every branch, including exceptions caught above, so the progress
            // dialog is always closed.
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }

}
