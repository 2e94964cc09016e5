/*
 * Binds a list of account records to list rows, writing each record's label and name into two text
 * views. A row is inflated only when the list has none to reuse; otherwise the old row is
 * refilled.
 */
package com.pribezo.nafakasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.custobjects.AccountsMD;

import java.util.ArrayList;

public class AccountsAdpt extends ArrayAdapter<AccountsMD> {

    private ArrayList<AccountsMD> data;
    private Context mContext;


    public AccountsAdpt (Context context, ArrayList<AccountsMD> objects) {
        // The built-in layout here goes unused, since getView inflates its own row layout.
        super(context, android.R.layout.simple_list_item_1, objects);
        data = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView txtLabel;
        TextView txtName;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_member_accounts_list_item, null);
        }
        // getLabel fills the view with id accMemberAccountsName and getName fills
        // accMemberAccountsNo, so a change to either id or getter must keep this pairing.
        txtLabel = (TextView) v.findViewById(R.id.accMemberAccountsName);
        txtName = (TextView) v.findViewById(R.id.accMemberAccountsNo);
        AccountsMD DModel = data.get(position);
        txtLabel.setText(DModel.getLabel());
        txtName.setText(DModel.getName());

        return v;
    }

}
