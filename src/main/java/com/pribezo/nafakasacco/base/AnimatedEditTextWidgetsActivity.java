package com.pribezo.nafakasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.shared.GlobalSettings;

/**
 * PIN confirmation started for a result (PurchaseAirtimeActivity). The right PIN returns
 * RESULT_OK with the extra "keyName" = "success"; a wrong PIN is marked on the field and the
 * member may retry. Back, the toolbar arrow or Cancel return RESULT_CANCELED.
 */
public class AnimatedEditTextWidgetsActivity extends AppCompatActivity {

    private EditText pinET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animated_edit_text_widgets);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Confirm PIN");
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
        // Until the member confirms, leaving this screen counts as cancelled.
        setResult(RESULT_CANCELED);

        pinET = (EditText) findViewById(R.id.pinConfirmET);
        Button confirmBT = (Button) findViewById(R.id.pinConfirmBT);
        Button cancelBT = (Button) findViewById(R.id.pinCancelBT);

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckPIN();
            }
        });
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void CheckPIN() {
        String pin = pinET.getText().toString().trim();
        if (pin.length() != 4) {
            pinET.setError("Enter your 4-digit PIN");
            pinET.requestFocus();
        } else if (pin.equals(GlobalSettings.getPIN())) {
            Intent intent = new Intent();
            intent.putExtra("keyName", "success");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // The field is cleared so the member can type the PIN again.
            pinET.setText("");
            pinET.setError("Wrong PIN, try again");
            pinET.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
