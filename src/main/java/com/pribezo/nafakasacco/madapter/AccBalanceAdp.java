/*
 * Binds a list of balance records to list rows, one row per record, showing account name, balance
 * label and balance value. A row view is inflated only when the list offers none to reuse;
 * otherwise the old row is refilled, so all three fields are set on every call.
 */
package com.pribezo.nafakasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.custobjects.AccBalancesMD;

import java.util.ArrayList;

public class AccBalanceAdp extends ArrayAdapter<AccBalancesMD> {

    private ArrayList<AccBalancesMD> data;
    private Context mContext;

    public AccBalanceAdp(Context context, ArrayList<AccBalancesMD> objects) {
        // The built-in layout id only satisfies the superclass constructor; getView never uses it
        // and inflates its own row layout.
        super(context, android.R.layout.simple_list_item_1, objects);
        data = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView txtAccountName;
        TextView txtBalanceName;
        TextView txtBalanceValue;

        // A non-null convertView is a scrolled-off row handed back for reuse, which saves a fresh
        // inflation per row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_bal_list_items, null);
        }
        txtAccountName = (TextView) v.findViewById(R.id.accNameTV);
        txtBalanceName = (TextView) v.findViewById(R.id.accNameLabelTV);
        txtBalanceValue = (TextView) v.findViewById(R.id.amountTV);
        // position comes from the list view and stays below the record count the superclass
        // reports for this same list.
        AccBalancesMD DataModel = data.get(position);
        txtAccountName.setText(DataModel.getAccount_name());
        txtBalanceName.setText(DataModel.getAccount_balance_label());
        txtBalanceValue.setText(DataModel.getAccount_balance_value());

        return v;
    }
}
