/*
 * Routes the member to one of three transfer screens and holds no state and makes no call of its
 * own. Each card's listener only builds an Intent for its target and starts it.
 */
package com.pribezo.nafakasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pribezo.nafakasacco.R;

/**
 * The dashboard's transfer tile: the same three choices as MainActivity.CustomDialog, shown
 * from activity_transfer_cash. Each choice opens its transfer screen; back returns here.
 */
public class GeneralTransferActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_cash);
        setTitle("Transfer");

        // All three ids must exist in activity_transfer_cash, since the listeners are set on the
        // found views without a null check.
        View btwmyacc = findViewById(R.id.Card_btwmyacc);
        View tobosaacc = findViewById(R.id.Card_tobosaacc);
        View tootherbosaacc = findViewById(R.id.Card_tootherbosaacc);

        // Between the member's own accounts.
        btwmyacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GeneralTransferActivity.this, FrontOfficeTransferBTNMyacc.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the target screen is already in the task, the
                // screens above it are closed and it comes to the front rather than a second copy
                // being stacked on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        // To a BOSA account.
        tobosaacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GeneralTransferActivity.this, BackOfficeTransfer.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        // To another member.
        tootherbosaacc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GeneralTransferActivity.this, FrontOfficeTransferOTHER.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }
}
