/*
 * Menu screen for loan services. After setting up a toolbar with a back arrow, it routes taps
 * through Changevisibility to the screen that matches the tapped view.
 */
package com.pribezo.nafakasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pribezo.nafakasacco.R;

public class LoansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Loans");
            setSupportActionBar(toolbar);
            // Enables the up arrow. The listener below sends it to onBackPressed, so it behaves
            // like the back key.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Dispatches on the tapped view's id. Each text label and its image share a case, so both open
     * the same screen; any other id does nothing.
     */
    public void Changevisibility(View view) {
        switch(view.getId()) {
            case R.id.txtmyloans:
            case R.id.img_myloans:
                Intent intt = new Intent(this, MyLoansActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task and
                // closes the activities above it, instead of stacking another copy. Every case
                // here sets it.
                intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intt);
                break;

            case R.id.txtimg_loanrepayment:
            case R.id.img_loanrepayment:
                Intent intme = new Intent(this, LoanRepayment.class);
                intme.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intme);
                break;
            case R.id.txt_eloan:
            case R.id.img_eloan:
                // This intent is built from the application context, unlike the other cases, which
                // use this activity.
                Intent intent  = new Intent(getApplicationContext(), EmergencyLoanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.txt_loanguarantor:
            case R.id.img_loanquarantor:
                Intent intln = new Intent(this, LoanGuarantorActivity.class);
                intln.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intln);
                break;
            case R.id.txt_loanguarantee:
            case R.id.img_loanqurantee:
                Intent intlg = new Intent(this, LoanGuarantee.class);
                intlg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intlg);
                break;
            case R.id.txt_calc1:
            case R.id.txtmycalculator:
                Intent intc = new Intent(this, LnCalc.class);
                intc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intc);
                break;

        }
    }
}
