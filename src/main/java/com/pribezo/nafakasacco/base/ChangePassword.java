/*
 * Lets a signed-in member replace a four-digit PIN through a SOAP call. onCreate reads the phone,
 * sacco ID, service address and stored PIN from GlobalSettings and builds a request credential
 * with CheckEncryption. The button handler then checks connectivity, compares the entered current
 * PIN with the stored one, checks that the new and confirm PINs are four characters and match, and
 * asks for confirmation. Only after confirmation does the changePIN task run, sending the
 * credential and new PIN off the main thread and reporting the outcome in a dialog. On a "true"
 * reply, the new PIN is written back to GlobalSettings.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.dialogs.SweetAlertDialog;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePassword extends AppCompatActivity{

	private EditText etCurrent;
	private EditText etNew;
	private EditText etConfirm;
	String currentPIN;
	String confirmPIN;
	String newPIN;

	private Button btnChange;
	private static final String SURE_METHOD_CHANGE_PASSWORD = "ChangePassword";
	/**
	 * Not final: onCreate assigns it from GlobalSettings and the background task reads it, so
	 * onCreate must run before any request is made.
	 */
	private static String SURE_SOAP_ADDR = null;
	private static final String SURE_SOAP_ACTION = "http://tempuri.org/ChangePassword";
	private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

	/**
	 * Refreshed on every button press, so connectivity is judged at tap time, not at start-up.
	 */
	private boolean conn = false;

	private String phoneSTR = null;
	private String saccoIDSTR = null;
	/**
	 * A copy of the PIN taken when the screen opened; the current-PIN check compares against this
	 * copy, not a fresh read of GlobalSettings.
	 */
	private String PinSTR = null;

    /**
     * Built once in onCreate and passed as the first task argument; it is not rebuilt after the
     * PIN changes on this screen.
     */
    String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changepin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
         
        if (toolbar != null) {
            toolbar.setTitle("Change PIN");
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
		phoneSTR = GlobalSettings.getPhone();
		saccoIDSTR = GlobalSettings.getSaccoID();
		SURE_SOAP_ADDR = GlobalSettings.getGLURL();
		PinSTR = GlobalSettings.getPIN();

		etCurrent = (EditText)findViewById(R.id.etcurrentpassword);
		etNew = (EditText)findViewById(R.id.etnewPIN);	
		etConfirm = (EditText)findViewById(R.id.etConfirmPIN);		
		btnChange = (Button)findViewById(R.id.btnChangePin);

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ChangePassword.this);
        // Falls back to an empty string when no "VCode" preference is saved, so the credential is
        // still built.
        String uCode = pref.getString("VCode","");

        // The request credential is derived from phone, verification code, PIN and sacco ID
        String info = GlobalSettings.getPhone()+":"+uCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID();

        password = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());


		btnChange.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						conn = new InternetConnStatus(ChangePassword.this).Connecting();				
						currentPIN = etCurrent.getText().toString();		
						confirmPIN = etConfirm.getText().toString();
						newPIN = etNew.getText().toString();

						if(conn){

							try {

								// Only the length is checked here, so any four characters pass
								// this step; input of any other length falls to the "Enter Current
								// PIN!" branch.
								if(currentPIN.length() == 4)
								{

									// PinSTR must be non-null; a null stored PIN throws here, and
									// the outer catch only prints the trace, so no dialog appears.
									if(!PinSTR.equals(currentPIN))
									{

										// Up to GINGERBREAD_MR1 a SweetAlertDialog is shown; newer
										// levels go through Alert, whose Ok button finishes the
										// activity.
										if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
											
											new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.ERROR_TYPE)
													.setTitleText("Oops...")
													.setContentText("Wrong Current PIN!")
													.show();
										}
										else{

											Alert("Oops...", "Wrong Current PIN!");
										}
								
									}
									else{
											
										// If either the new or the confirm PIN is not four
										// characters long, nothing is shown and the click simply
										// ends.
										if(newPIN.length() == 4 && confirmPIN.length() == 4)
										{	

											if(!newPIN.equals(confirmPIN))
											{
												// This check selects SweetAlertDialog on JELLY_BEAN
												// and above, the reverse of the other version checks
												// in this listener.
												if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
													
												    new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.ERROR_TYPE)
												    .setTitleText("Oops...")
												    .setContentText("Confirm PIN does not Match with new PIN!")
												    .show();
												}
												else{
														
													Alert("Oops...", "Confirm PIN does not Match with new PIN!");
												}
												
											}
											else{


												// Both branches ask for confirmation before any
												// network call, and only the positive choice starts
												// changePIN.
												if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
													
													new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.WARNING_TYPE)
													.setTitleText("Are you sure to change pin?")
													.setContentText("Your pin will be changed!")
													.setCancelText("No")
													.setConfirmText("Yes")
													.showCancelButton(true)
													.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
														@Override
														public void onClick(SweetAlertDialog sDialog) {
															
															// The same dialog is turned into a "Cancelled!"
															// error notice, and finish() then closes the
															// activity, so the change is abandoned.
															sDialog.setTitleText("Cancelled!")
														     .setContentText("You have changed your mind :)")
														     .setConfirmText("OK")
														     .showCancelButton(false)
														     .setCancelClickListener(null)
														     .setConfirmClickListener(null)
														     .changeAlertType(SweetAlertDialog.ERROR_TYPE);
															ChangePassword.this.finish();
														}
													}).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
														@Override
														public void onClick(SweetAlertDialog sDialog) {
														       	
															  sDialog.dismiss();
															  // newPIN holds the value read at the button press;
															  // onPostExecute stores this same value on success.
															  new changePIN().execute(password,newPIN);

														}
													}).show();									
												}
												else
			        							{
			        									
													AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePassword.this);
		        									  
		        									alertDialogBuilder.setMessage("Are you sure to change pin?");
		        									
		         								    alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		        									
		        										  @Override
		        										    public void onClick(DialogInterface arg0, int arg1) {
		        										    	
															    	try {
		        													   							
															    			// The try covers only the start of the task; network
															    			// errors happen on the background thread and come
															    			// back as a null result, not as an exception here.
															    			new changePIN().execute(password,newPIN);
		        													
															        } 
		        													catch (Exception ce) {
		        														
		        														Alert("CONNECTION FAILED",ce.getMessage());								
															        }		
		        										    }
		 										    });
		        									            
		        									// "No" just lets the dialog close, and the activity
		        									// and its fields stay as they are.
		        									alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
		        									            	
		        											@Override
		        										    public void onClick(DialogInterface dialog,int which) {
		        										    	
		        													
		        										    }
		        									        });
		        									            
		        										AlertDialog alertDialog = alertDialogBuilder.create();
		        									            
		        										alertDialog.show();
		        		        						}										
											}

										}

									}

								}
								else{
									new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.ERROR_TYPE)
								    .setTitleText("Oops...")
								    .setContentText("Enter Current PIN!")
								    .show();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}

						}
						else{
							Alert("NO CONNECTION", "No internet connection");
						}

					}
				}
				);

	}

	/**
	 * Shows a non-cancellable dialog whose Ok button finishes the activity, so every message sent
	 * through here, whether success or failure, ends the screen.
	 */
	public void Alert(String title,String text){

		try {

			AlertDialog ad = new AlertDialog.Builder(ChangePassword.this).create();  			
			ad.setCancelable(false); // This blocks the 'BACK' button  
			ad.setTitle(title);
			ad.setMessage(text);
			ad.setButton("Ok", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					ChangePassword.this.finish();
				} 
			});
			ad.show();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}	 

	}

	private class changePIN extends AsyncTask<String, Void, String> {

		private final ProgressDialog dlgg = new ProgressDialog(ChangePassword.this);

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... urls) {

			String reslt = null;

			try{

				SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_CHANGE_PASSWORD);

				// The first argument, the generated credential, is sent under the "phone" name and
				// the second is the new PIN; saccoID comes from the field set in onCreate.
				request.addProperty("phone",urls[0]);
				request.addProperty("newPin",urls[1]);

				request.addProperty("saccoID",saccoIDSTR);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Adjusts ksoap2 serialization for a .NET-style service, matching the tempuri.org
				// namespace and the SOAP 1.1 envelope.
				envelope.dotNet = true;          
				envelope.setOutputSoapObject(request);

				HttpTransportSE httpTransport = new HttpTransportSE(SURE_SOAP_ADDR);   

				httpTransport.call(SURE_SOAP_ACTION, envelope);

				if (envelope.bodyIn instanceof SoapFault) {
					// a fault leaves the result null
				} else {

					SoapObject  SOAPRes = (SoapObject) envelope.bodyIn;

					// An empty body gives n = 0, so getProperty(-1) throws, and the catch below
					// leaves the result null.
					int n = SOAPRes.getPropertyCount();

					// The last property of the body is taken as the answer; for example,
					// properties [x, "true "] give "true" after trim.
					reslt = String.valueOf(SOAPRes.getProperty(n-1)).trim();

				}

			}
			catch(Exception e){

			}
			// A null result covers a fault, any exception and an unreadable body, and
			// onPostExecute treats all of them alike.
			return reslt;

		}

		@Override
		protected void onPostExecute(String res) {

			try{

				if(res == null){

					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						
						new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.ERROR_TYPE)
					    .setTitleText("FAILED...")
					    .setContentText("An error occured while processing request, kindly retry later.!")
					    .show();
					}
					else{
						
						Alert("Failed","An error occured while processing request, kindly retry later.!");
					}

				}
				else
				{	

					// The comparison ignores case, so "TRUE" also counts as success; any other
					// non-null text is treated as a refusal.
					if(res.equalsIgnoreCase("true"))
					{

						// The PIN is stored before any dialog, so GlobalSettings holds the new PIN
						// even if the success dialog is never tapped.
						GlobalSettings.setPIN(newPIN);

						if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
							
							new SweetAlertDialog(ChangePassword.this, SweetAlertDialog.SUCCESS_TYPE)
						    .setTitleText("Success!")
						    .setContentText("You have successfuly changed your Pin!")
						    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					        @Override
					        public void onClick(SweetAlertDialog sweetAlertDialog) {
					            
					            // Stores the PIN again, this time from the field's current text,
					            // then closes the screen.
					            GlobalSettings.setPIN(etNew.getText().toString());   
					            
					        	ChangePassword.this.finish();  
					            
					        }
					    }).show();
						}
						else{

							Alert("Success","You have successfuly changed your Pin!");
						}
					}
					else
					{
						Alert("Failed","Your Pin could not be changed, kindly retry later.!");
					}

				}

			}catch(Exception f){

				// Only exceptions without a message print a trace; all others are dropped without
				// output.
				if(f.getMessage() == null){

					f.printStackTrace();
				}

			}

		}
	}
}
