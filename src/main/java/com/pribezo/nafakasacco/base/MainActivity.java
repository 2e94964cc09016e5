/*
 * Dashboard screen for a logged-in member. It copies the phone, sacco ID and service address from
 * GlobalSettings at creation, shows a random tip, and sends drawer, menu and tile clicks to other
 * activities. One tile starts an airtime flow with these steps: a connectivity check, a background
 * SOAP call that returns account rows, splitting each row on ":::", a spinner dialog to pick an
 * account, and a provider list. The provider list stores the picked account and provider in
 * GlobalSettings before opening the purchase screen. The password sent with the call is rebuilt in
 * onResume, and the steps share conn, the two lists and the selected-account fields on the UI
 * thread.
 */
package com.pribezo.nafakasacco.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.dialogs.SweetAlertDialog;
import com.pribezo.nafakasacco.shared.GlobalSettings;
import com.pribezo.nafakasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The activity is its own drawer item listener, registered in onCreate, so the drawer's taps
 * arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Holds the account-picker dialog so that its Confirm handler can dismiss it; alertDialog1
     * does the same for the provider list.
     */
    AlertDialog alertDialog;
    AlertDialog alertDialog1;
    /**
     * Set by the connectivity check when the account tile is tapped, then read again by Confirm
     * without being checked a second time.
     */
    private boolean conn = false;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/MemberAccounts";
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";
    /**
     * Static, so all instances share it; it is null until onCreate copies the address from
     * GlobalSettings, and doInBackground posts to it.
     */
    private static String SURE_SOAP_ADDR = null;
    /**
     * Shared by showtips and CustomDialog, and each call replaces the reference; the tip's close
     * handler reads this field when it is clicked, not when it was created.
     */
    public Dialog dialog;
    private String[] myString;
    /**
     * Used only to pick a tip index, shared by all instances through the static field.
     */
    private static final Random rgenerator = new Random();
    String PhoneSTR = "";
    String SaccoidSTR = "";
    /**
     * Raw rows from the service go in AcctsList and their "number: name" display strings go in
     * AccNamesList; both are created in onCreate and refilled on each fetch.
     */
    List<String> AcctsList;
    List<String> AccNamesList;
    private String[][] AccountsArr;
    /**
     * Filled by the spinner's selection listener and read by the Confirm handler; both start
     * empty.
     */
    private String SelectedACCNoFromSTR = "";
    private String SelectedNameFromSTR = "";
    /**
     * Stays empty until onResume derives it, and it is the first argument the account fetch sends.
     */
    String password ="";
    /**
     * Links the toolbar to the drawer, caches the settings the fetch needs, creates the lists
     * before any fetch can clear them, and shows a tip on every creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle must listen to the drawer so the toolbar icon follows open and close;
        // syncState then matches the icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Copied once here; unlike the password, later changes to phone or sacco ID are not seen
        // until the activity is recreated.
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        AcctsList = new ArrayList<String>();
        AccNamesList = new ArrayList<String>();
        showtips();
    }

    /**
     * The key input joins phone, the stored VCode (empty if none is saved), PIN and sacco ID with
     * colons; for example phone P, code C, PIN N and ID S give "P:C:N:S", and the phone is passed
     * again as the second argument.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String uCode = PreferenceManager.getDefaultSharedPreferences(this).getString("VCode","");
        String info = GlobalSettings.getPhone() + ":" + uCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        // Derived on every onResume, so a PIN or VCode change made on another screen takes effect
        // when the dashboard comes back.
        password = CheckEncryption.generatePassword(info, GlobalSettings.getPhone());
    }

    /**
     * The first back press closes an open drawer, and only a press with the drawer closed leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //This method is used to navigate to the activity that is defined from by the drawer menus.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // navigate to the different activities
        int id = item.getItemId();
        // The checks are separate ifs, but an item has one id, so at most one branch runs before
        // the drawer is closed below.
        if (id == R.id.draw_find_us) {
            Intent intentFindUs = new Intent(getApplicationContext(),FindusA.class);
            intentFindUs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentFindUs);
        }
        if (id == R.id.draw_change_pin)
        {

            // On API 23 and above the screen opens with a slide animation and no flags; below that
            // it opens with FLAG_ACTIVITY_CLEAR_TOP and the default transition.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Intent login = new Intent(getApplicationContext(),ChangePassword.class);
                startActivity(login);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
                Intent intentFindUs = new Intent(getApplicationContext(), ChangePassword.class);
                intentFindUs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentFindUs);
            }
        }
        if (id == R.id.draw_share)
        {
            // Sends fixed plain text through the system chooser, so the user picks the app that
            // shares it.
            Intent intent =new  Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String shareBodyText = "Click the link below to download our app\nhttps://play.google.com/store/apps/details?id=com.pribezo.dimkes&hl=en";
            intent.putExtra(Intent.EXTRA_SUBJECT, "Click the link below to download our app");
            intent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
            startActivity(Intent.createChooser(intent, "Choose sharing method"));
        }
        // Runs for every item, matched or not; returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //This method calls a custom menu for use in the activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.genericmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // Defines an action that happens after the menu item overflow is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is consumed; any other id returns false without calling super.
        boolean handled=false;
        switch (item.getItemId()) {
            case R.id.action_Logout:
                Intent LoginInt = new Intent(this, LoginUserActivity.class);
                startActivity(LoginInt);
                // finish removes the dashboard, so pressing back on the login screen does not come
                // back here.
                finish();
                handled=true;
                break;
            default:
                break;
        }
        return handled;
    }

    //this method is used to handle the onClick event on various items defined in the main activity.
    public void HandleClickEvents(View v)
    {
        // Tile views are matched by id, and a view with no matching case does nothing; most
        // targets use CLEAR_TOP so an existing copy of that screen is reused.
        switch (v.getId()){
            case R.id.loans_img_v:
                Intent intt= new Intent(this,LoansActivity.class);
                startActivity(intt);
                break;
            case R.id.detailed_img_v:
                InternetConnStatus instate = new InternetConnStatus(this);
                // The result is kept in conn because the Confirm button later checks this same
                // value.
                conn = instate.Connecting();
                if(conn) {
                    try {
                        // Returns at once, since the network work runs in doInBackground; the
                        // arguments arrive there as urls[0] and urls[1] in this order.
                        new getAccounts().execute(password, SaccoidSTR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // When offline no fetch starts and only this dialog appears.
                    Alert("NO CONNECTION","No internet connection");
                }
                break;
            case R.id.ministmt_img_v:
                Intent intt1= new Intent(this,MiniStatementActivity.class);
                intt1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt1);
                break;
            case R.id.detailed_stmt_img_v:
                Intent intt8= new Intent(this,DetailedActivity.class);
                intt8.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt8);
                break;
            case R.id.account_info_img_v:
                Intent intt2= new Intent(this,ACCMemberActivity.class);
                intt2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt2);
                break;
            case R.id.balance_img_v:
                Intent intt3= new Intent(this,BalancesActivity.class);
                intt3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt3);
                break;
            case R.id.withdraw_img_v:
                Intent intt4= new Intent(this,WithdrawalActivity.class);
                startActivity(intt4);
                break;
            case R.id.deposit_img_v:
                Intent intt7= new Intent(this, DepositCashActivity.class);
                startActivity(intt7);
                break;
            case R.id.f_trans_img_v:
                Intent intt5= new Intent(this,GeneralTransferActivity.class);
                intt5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt5);
                break;
        }
    }

    //performs and async task in the background, used to get the members accounts from server.
    private class getAccounts extends AsyncTask<String, Void, SoapObject>{
        private final ProgressDialog dlgg = new ProgressDialog(MainActivity.this);
        @Override
        protected void onPreExecute() { }

        /**
         * Builds a SOAP 1.1 request for the accounts method with two properties; the dotNet flag
         * makes ksoap2 shape the envelope for a .NET service, and the method returns null on any
         * failure.
         */
        @Override
        protected SoapObject doInBackground(String... urls) {
            SoapObject reslt = null;
            try{

                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);
                request.addProperty("phone",urls[0]);
                request.addProperty("saccoID",urls[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE transportSE = new HttpTransportSE(SURE_SOAP_ADDR);
                // Blocks this background thread until the service answers, and a network error or
                // a non-object response is swallowed by the empty catch.
                transportSE.call(SURE_SOAP_ACTION,envelope);
                reslt = (SoapObject) envelope.getResponse();

            } catch (Exception e) {
            }

            return reslt;
        }

        /**
         * Runs on the UI thread and clears old rows first, so a failed fetch leaves the list empty
         * rather than stale.
         */
        protected void onPostExecute(SoapObject res) {

            AcctsList.clear();

            try{

                // A null result makes getPropertyCount throw, which the catch below handles; zero
                // properties shows no dialog at all.
                if(res.getPropertyCount()>0)
                {
                    for (int i=0; i<res.getPropertyCount(); i++)
                    {
                        // Each property's string form becomes one row, which SplitItems expects to
                        // look like "number:::name".
                        AcctsList.add(res.getProperty(i).toString());
                    }
                    SplitItems();
                }
            }
            catch (Exception ex)
            {
                // An exception with no message is only logged, and any other exception is shown to
                // the user together with its message.
                if(ex.getMessage() == null)
                {
                    ex.printStackTrace();
                }
                else{
                    Toast.makeText(MainActivity.this,"Unable to get Accounts....: " + ex.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //splits the items from the async task, into individual items
    private void SplitItems(){
        // Clearing first stops a repeat fetch from adding the old entries a second time.
        AccNamesList.clear();
        // Create an new array
        // Each row is replaced by the split result, so its length is the number of ":::" parts,
        // not the 2 given here. Example: "0123:::Savings" becomes ["0123", "Savings"] and is
        // listed as "0123: Savings". A row with no ":::" has one part, so [1] below throws and
        // onPostExecute's catch handles it.
        AccountsArr = new String[AcctsList.size()][2];
        for (int i = 0; i <AcctsList.size() ; i++) {
            AccountsArr[i] = AcctsList.get(i).split(":::");
            // Joined with ": " so the spinner handler can split the text on ":" back into number
            // and name.
            AccNamesList.add(AccountsArr[i][0] + ": " +AccountsArr[i][1]);
        }
        setAccFromData(AccNamesList);
    }

    private void selectAccounts(){
    }

    //populate the list item account name into the dropdown
    private void setAccFromData(final List<String> accountFrom){
        final ArrayAdapter<String> accFROMAD = new ArrayAdapter<String>(MainActivity.this,R.layout.spinner_item,accountFrom);
        accFROMAD.setDropDownViewResource(R.layout.spinner_item);
        // On this path no account is stored; Cancel turns the dialog into an error message and
        // closes the dashboard.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
            new SweetAlertDialog(MainActivity.this,SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Select Account to buy Airtime")
                    .setContentText("")
                    .setCancelText("No")
                    .setConfirmText("Yes!")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog
                                    .setTitleText("Cancelled!")
                                    .setContentText("You have cancelled transaction:")
                                    .setConfirmText("OK")
                                    .showCancelButton(false)
                                    .setCancelClickListener(null)
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            // Ends the dashboard itself, not only the dialog.
                            MainActivity.this.finish();

                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                        }
                    }).show();
        }else {
            LayoutInflater li = LayoutInflater.from(MainActivity.this);
            View promptsView = li.inflate(R.layout.dialog_select_account, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle("Select account to purchase airtime");
            // Back and outside taps cannot close it, so only Confirm or Cancel ends it.
            alertDialogBuilder.setCancelable(false);

            final Spinner mSpinner = (Spinner) promptsView.findViewById(R.id.spn_selectacc);
            mSpinner.setAdapter(accFROMAD);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Splitting "0123: Savings" on ":" gives ["0123", " Savings"], so the stored
                    // name keeps its leading space; a name containing ":" keeps only the text
                    // before its own colon.
                    String splititem[] = mSpinner.getSelectedItem().toString().split(":");
                    SelectedACCNoFromSTR = splititem[0];
                    SelectedNameFromSTR = splititem[1];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        // conn still holds the result from the tile tap; the picked account goes
                        // into GlobalSettings before the picker closes and the provider list
                        // opens.
                        if (conn == true) {
                            GlobalSettings.setMemberaccountName(SelectedNameFromSTR);
                            GlobalSettings.setMemberaccountNo(SelectedACCNoFromSTR);
                            alertDialog.dismiss();
                            callselectProvider();
                        }
                        else{Alert("INTERNET CONNECTION", "No Internet Connection");}
                    } catch (Exception e) {
                        // Any failure while storing or opening the next dialog is shown under the
                        // same title with the exception's message.
                        Alert("INTERNET CONNECTION",e.getMessage());
                    }
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter was built on AccNamesList, and ArrayAdapter keeps that list, so
                    // clearing either one empties the same list; the raw rows are cleared too, and
                    // the next tap fetches again.
                    AccNamesList.clear();
                    accFROMAD.clear();
                    AcctsList.clear();
                }
            });
            // Kept in the field before it is shown so the Confirm handler can dismiss it.
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    //calls the select provider menu
    private void callselectProvider(){
        // The labels carry padding spaces, and their toString values, spaces included, become the
        // stored provider name.
        final CharSequence[] values = {" Safaricom ", " Airtel ", " Telcom"};
        AlertDialog.Builder ProvDialog = new AlertDialog.Builder(MainActivity.this);
        ProvDialog.setTitle("Select Network Provider");
        // -1 leaves no item checked, and tapping an item acts at once without an OK button.
        ProvDialog.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Intent intent = null;
                // Index maps to provider ID as 0 to "4", 1 to "2" and 2 to "3"; each case stores
                // the ID and label and then opens the purchase screen.
                switch (item)
                {
                    case 0:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[0], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("4");
                        GlobalSettings.setServiceProviderName(values[0].toString());

                        intent = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[1], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("2");
                        GlobalSettings.setServiceProviderName(values[1].toString());

                        intent = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[2], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("3");
                        GlobalSettings.setServiceProviderName(values[2].toString());

                        intent = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        startActivity(intent);
                        break;

                }
                // alertDialog1 is assigned before show, so it is set by the time a tap arrives,
                // and the dialog closes after any item.
                alertDialog1.dismiss();
            }
        });
        alertDialog1 = ProvDialog.create();
        alertDialog1.show();
    }

    //Display an alert dialog with a defined title and message
    public void Alert(String title, String text)
    {
        // Builds a dialog that cannot be cancelled and closes only through OK; a failure to show
        // it, such as when the activity window is gone, is just logged.
        try{
            AlertDialog adialog= new AlertDialog.Builder(this).create();
            adialog.setCancelable(false);
            adialog.setTitle(title);
            adialog.setMessage(text);
            adialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adialog.show();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
                This method is used to show a dialog with a randomly picked tip from the tips string array
     */
    public void showtips(){
        dialog = new Dialog(this);
        // Android requires window features to be requested before setContentView, or it throws, so
        // this line must stay first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deposit_tips);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Tapping outside or pressing the cancel image both close the tip.
        dialog.setCanceledOnTouchOutside(true);
        TextView tips = (TextView) dialog.findViewById(R.id.txttips);
        ImageView tipscancle = (ImageView)dialog.findViewById(R.id.img_cancle);
        tipscancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // nextInt gives an index from 0 to length minus 1, so an empty tips array would make it
        // throw IllegalArgumentException.
        myString = getResources().getStringArray(R.array.showMytips);
        String q=myString[rgenerator.nextInt(myString.length)];
        tips.setText(q);
        dialog.show();
    }

        /*
            This method is used to show the dialog with the three transfer options
         */

    public void CustomDialog(View view) {
         // Reassigns the shared dialog field, so a still-open tip's close button now targets this
         // dialog.
         dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.activity_transfer_cash);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        dialog.setCanceledOnTouchOutside(true);
        View btwmyacc = dialog.findViewById(R.id.Card_btwmyacc);
        // This view only receives the bounce animation; the three cards are the click targets.
        View tranferactivity  = dialog.findViewById(R.id.lActivitytranfer);
        View tobossacc = dialog.findViewById(R.id.Card_tobosaacc);
        View tootherbosacc = dialog.findViewById(R.id.Card_tootherbosaacc);

        // Each card opens one transfer screen with CLEAR_TOP, so an existing copy of that screen
        // is brought forward rather than stacked again.
        btwmyacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FrontOfficeTransferBTNMyacc.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });
        tobossacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), BackOfficeTransfer.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });
        tootherbosacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FrontOfficeTransferOTHER.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });
        // The animation starts before show, so it plays as the dialog appears.
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        tranferactivity.startAnimation(myAnim);
        dialog.show();

    }

}
