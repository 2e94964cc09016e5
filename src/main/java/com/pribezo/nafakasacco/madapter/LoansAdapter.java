package com.pribezo.nafakasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.custobjects.MiniStatementMD;

import java.util.ArrayList;

/**
 * Loan guarantor / guarantee rows. They reuse MiniStatementMD: getDate holds the loan number,
 * getDescription the name and getAmount the amount, shown in three columns under the
 * LN NO / Name / AMOUNT headers.
 */
public class LoansAdapter extends ArrayAdapter<MiniStatementMD> {

    private ArrayList<MiniStatementMD> data;
    private Context mContext;

    public LoansAdapter(Context context, ArrayList<MiniStatementMD> objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        data = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView txtLoanNo;
        TextView txtName;
        TextView txtAmount;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.loans_list_item, null);
        }
        txtLoanNo = (TextView) v.findViewById(R.id.loansItemNoTV);
        txtName = (TextView) v.findViewById(R.id.loansItemNameTV);
        txtAmount = (TextView) v.findViewById(R.id.loansItemAmountTV);
        MiniStatementMD dataModel = data.get(position);
        txtLoanNo.setText(dataModel.getDate());
        txtName.setText(dataModel.getDescription());
        txtAmount.setText(dataModel.getAmount());

        return v;
    }
}
