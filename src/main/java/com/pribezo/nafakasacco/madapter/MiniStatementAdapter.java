/*
 * Turns a list of three-column models into rows for a ListView, reusing a recycled row view when
 * the list offers one. The constructor keeps the list, and getView reads item position straight
 * from it. LoansAdapter reuses this class with loan fields in the same three columns.
 */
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
 * Statement rows: date, description and amount in three columns that line up under the
 * DATE / DESCRIPTION / AMOUNT headers. getView reads the list passed to the constructor.
 */
public class MiniStatementAdapter extends ArrayAdapter<MiniStatementMD> {

    private ArrayList<MiniStatementMD> data;
    private Context mContext;

    public MiniStatementAdapter(Context context, ArrayList<MiniStatementMD> objects) {
        // The simple_list_item_1 layout handed to the parent is never inflated, because getView
        // builds every row from mini_statement_list_item itself.
        super(context, android.R.layout.simple_list_item_1, objects);
        data = objects;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView txtDate;
        TextView txtDescription;
        TextView txtAmount;

        // A recycled row already has the three text views, so a row layout is inflated only when
        // the list has none to give; with a null parent, getView can also be called outside a
        // ListView.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.mini_statement_list_item, null);
        }
        txtDate = (TextView) v.findViewById(R.id.miniStmtDateTV);
        txtDescription = (TextView) v.findViewById(R.id.miniStmtDescTV);
        txtAmount = (TextView) v.findViewById(R.id.miniStmtAmountTV);
        // Every field is set on each call, so a recycled row never keeps text from the row it
        // showed before.
        MiniStatementMD dataModel = data.get(position);
        txtDate.setText(dataModel.getDate());
        txtDescription.setText(dataModel.getDescription());
        txtAmount.setText(dataModel.getAmount());

        return v;
    }
}
