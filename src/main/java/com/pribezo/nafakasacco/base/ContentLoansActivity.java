/*
 * Fetches the member's loan guarantor list from a SOAP service and shows it in a ListView.
 * onCreate reads the phone, sacco ID and service address from GlobalSettings, replaces the phone
 * with a credential built by CheckEncryption and, when connected, starts getGuarantors with that
 * credential and the sacco ID. onPostExecute appends each returned property string to miniStmtStr;
 * SplitValues then breaks every entry into three columns, and Display builds MiniStatementMD rows
 * for a LoansAdapter. Errors and empty replies go through Alert, whose Close button returns to
 * MainActivity.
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
import android.util.Log;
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

public class ContentLoansActivity extends AppCompatActivity{

	private static String SURE_SOAP_ADDR = null;
	private static final String SURE_METHOD_LOANGUARANTORS = "LoanGuarantors";  
	private static final String SURE_SOAP_ACTION = "http://tempuri.org/LoanGuarantors";
	private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";


	private boolean internetStatus = false;

	private ListView miniStmtListv;
	private List<String> miniStmtStr;
	private List<String> miniStmtDt;
	private List<String> miniStmtDs;
	private List<String> miniStmtAmounts;

	/**
	 * Sized from miniStmtStr, but each row is replaced by the array that split returns, so a row
	 * can hold more or fewer than three fields.
	 */
	private String [][] miniStmtArr;
	private LoansAdapter adapter;

	String PhoneSTR = "";
	String SaccoidSTR = "";

	Calendar calander;
	SimpleDateFormat simpledateformat;

	CardView minstmtCdv;

	TextView lGUname;
	TextView lGUano;
	TextView lGUaamount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentloans);

		getWindow().setTitle("My loans");
		miniStmtStr = new ArrayList<>();


		PhoneSTR = GlobalSettings.getPhone();
		SaccoidSTR = GlobalSettings.getSaccoID();
		SURE_SOAP_ADDR = GlobalSettings.getGLURL();

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ContentLoansActivity.this);
		String uCode = pref.getString("VCode","");

		// The request credential is derived from phone, verification code, PIN and sacco ID
		String info = GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();

		// From here PhoneSTR holds the credential, not the phone number, and it is sent as the
		// "phone" request field.
		PhoneSTR  = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());

		lGUname=(TextView)findViewById(R.id.txtlguaName);
		lGUano=(TextView)findViewById(R.id.txtLguano);
		lGUaamount=(TextView)findViewById(R.id.txtlguaamount);

		internetStatus = new InternetConnStatus(ContentLoansActivity.this).Connecting();

		// With no connection nothing is fetched and no message is shown, so the list stays empty.
		if(internetStatus){

			try {

				new getGuarantors().execute(PhoneSTR, SaccoidSTR);


			} catch (Exception e) {

			}


		}
	}

	/**
	 * Returns the sacco ID followed by fourteen digits of local time, from year down to seconds;
	 * two calls within the same second give the same value.
	 */
	public String generateRefno(){

		calander = Calendar.getInstance();  
		simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");  
		String mydate = simpledateformat.format(calander.getTime());
		String strDate = SaccoidSTR + mydate;


		return strDate; 

	}

	public void SplitValues(){

		miniStmtDt = new ArrayList<String>();
		miniStmtDs = new ArrayList<String>();
		miniStmtAmounts = new ArrayList<String>();

		miniStmtArr = new String[miniStmtStr.size()][3];

		// Each entry holds three fields separated by ":::"
		for(int i = 0; i < miniStmtStr.size(); i++){

			// For "A:::B:::C" the row becomes [A, B, C] and any further parts are ignored; fewer
			// than three parts makes the next lines throw, which ends in the catch of
			// onPostExecute.
			miniStmtArr[i] = miniStmtStr.get(i).split(":::");

			miniStmtDt.add(miniStmtArr[i][0]);
			miniStmtDs.add(miniStmtArr[i][1]);
			miniStmtAmounts.add(miniStmtArr[i][2]);

		} 

		Display();

	}

	public void Display(){

		// Column headers are set only when at least one entry exists.
		if(!miniStmtStr.isEmpty()){

			lGUano.setText("LN NO");
			lGUname.setText("Name");
			lGUaamount.setText("AMOUNT");

		}

		miniStmtListv = (ListView)findViewById(R.id.lstLoanqurantor);    
		ArrayList<MiniStatementMD> miniStmtDatModel = new ArrayList<MiniStatementMD>();

		for(int i = 0; i < miniStmtStr.size(); i++){

			// SplitValues adds one item to each of the three lists per entry, so their lengths
			// equal miniStmtStr's here.
			MiniStatementMD mdl = new MiniStatementMD(miniStmtDt.get(i),miniStmtDs.get(i),miniStmtAmounts.get(i));    
			miniStmtDatModel.add(mdl);     

		}
		adapter = new LoansAdapter(ContentLoansActivity.this,miniStmtDatModel);        
		miniStmtListv.setAdapter(adapter); 

	}

	/**
	 * Close starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
	 * existing MainActivity from the back stack.
	 */
	public void Alert(String text){

		try {

			AlertDialog adlg = new AlertDialog.Builder(ContentLoansActivity.this).create();  

			adlg.setCancelable(false); // This blocks the 'BACK' button  
			adlg.setMessage(text);
			adlg.setButton("Close", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  

					dialog.dismiss();
					Intent intent = new Intent(ContentLoansActivity.this.getApplicationContext(), MainActivity.class);   
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 	
					startActivity(intent);

				}  
			});
			adlg.show();

		} 
		catch (Exception e) {

			e.printStackTrace();
		}	 

	}

	private class getGuarantors extends AsyncTask<String, Void, SoapObject> {

		private final ProgressDialog dialog = new ProgressDialog(ContentLoansActivity.this);

		@Override
		protected void onPreExecute() {

			// Shown before the request and dismissed at the end of onPostExecute, after any alert
			// has been raised.
			this.dialog.setMessage("Loading,Please wait...");
			this.dialog.show();
		}

		@Override
		protected SoapObject doInBackground(String... urls) {

			SoapObject reslt = null;

			try{

				SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANGUARANTORS);

				request.addProperty("phone",urls[0]);
				request.addProperty("saccoID",urls[1]);

				Log.d("MINsaccoID",urls[1]);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;          
				envelope.setOutputSoapObject(request);

				HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);   

				httpTransport.call(SURE_SOAP_ACTION, envelope);

				// getResponse throws on a fault and the cast fails on a non-object reply; either
				// way reslt stays null.
				reslt = (SoapObject) envelope.getResponse();

			}
			catch(Exception e){

			}
			return reslt;

		}

		@Override
		protected void onPostExecute(SoapObject result) {

			if(result == null){

				Alert("Sorry,an error occured while connecting to the server.");
			}

			try{

				Log.d("ANSWER",result.toString());

				// Checked in order: "INSUFFICIENT" first, then an "anyType{}" first property
				// meaning no data, then any other reply is loaded as rows.
				if(result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")){

					Alert("You have insufficient balance to use this service.");

				}
				else if(result.getPropertyCount() > 0){

					// ksoap2 renders an empty complex element as "anyType{}", so this case is
					// treated as no guarantors.
					if(!result.getProperty(0).toString().equals("anyType{}")){

						for(int i = 0; i < result.getPropertyCount();i++){

							// Rows are appended, not replaced; miniStmtStr is created only in
							// onCreate, so a second run on the same instance would add to the old
							// rows.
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

			}catch(Exception f){

				// A null result has had its alert above; a reply that cannot be read gets one here.
				if(result != null){
					Alert("No data was found ,please try again later !");
				}
			}

			// Checked so that the dismissal only happens while the dialog is still on screen.
			if (dialog.isShowing()) {  

				dialog.dismiss();  
			} 

		}
	}
}
