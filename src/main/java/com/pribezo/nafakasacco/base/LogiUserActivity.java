/*
 * Shows a message text that changes with the chosen bottom navigation item; picking the loan
 * calculator or find-us item swaps in the matching string resource.
 */
package com.pribezo.nafakasacco.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;

public class LogiUserActivity extends AppCompatActivity {

    private TextView mTextMessage;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_loancalc:
                    mTextMessage.setText(R.string.str_loancalc);
                    return true;
                case R.id.navigation_findus:
                    mTextMessage.setText(R.string.str_findus);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logi_user);
        mTextMessage = (TextView) findViewById(R.id.message);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigationbottom);
        // mTextMessage is looked up before the listener is attached, so it is already assigned
        // when the listener first runs.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

}
