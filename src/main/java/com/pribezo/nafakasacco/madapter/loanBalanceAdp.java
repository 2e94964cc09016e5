/*
 * Binds balance records to loan rows, filling four text views per row: account name, loan number,
 * interest and balance value. A row is inflated only when the list has no recycled one to reuse,
 * and every field is overwritten on each call so old text never lingers.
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

public class loanBalanceAdp extends ArrayAdapter<AccBalancesMD> {

    private Context mContext;

    private ArrayList<AccBalancesMD> data;

    public loanBalanceAdp(Context context, ArrayList<AccBalancesMD> objects) {
        // The built-in layout id is ignored; getView inflates its own loan row layout.
        super(context, android.R.layout.simple_list_item_1, objects);
        data = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView txtloanbalance;
        TextView txtinterest;
        TextView txtloanno;
        TextView txtAccountName;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.activity_loan_list_items, null);
        }

        // Ids and getters pair up as amountTV with getAccount_balance_value, loanamountTV with
        // getLoanno, interestamountTV with getInterest and accNameTV with getAccount_name.
        txtloanbalance = (TextView) v.findViewById(R.id.amountTV);
        txtloanno = (TextView) v.findViewById(R.id.loanamountTV);
        txtinterest = (TextView) v.findViewById(R.id.interestamountTV);
        txtAccountName = (TextView) v.findViewById(R.id.accNameTV);
        // position is bounded by the count the superclass reports for this same list.
        AccBalancesMD DataModel = data.get(position);
        txtAccountName.setText(DataModel.getAccount_name());
        txtloanno.setText(DataModel.getLoanno());
        txtinterest.setText(DataModel.getInterest());
        txtloanbalance.setText(DataModel.getAccount_balance_value());

        return v;

    }
}
