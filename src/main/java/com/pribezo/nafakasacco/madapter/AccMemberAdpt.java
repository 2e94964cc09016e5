/*
 * Binds a list of member detail records to list rows, each row showing a record's label and name.
 * Rows handed back by the list are reused and refilled; a new row is inflated only when none is
 * offered.
 */
package com.pribezo.nafakasacco.madapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pribezo.nafakasacco.R;
import com.pribezo.nafakasacco.custobjects.MemberDetailsMD;

import java.util.ArrayList;

public class AccMemberAdpt extends ArrayAdapter<MemberDetailsMD> {

    private ArrayList<MemberDetailsMD> data;
    private Context mContext;

    public AccMemberAdpt (Context context, ArrayList<MemberDetailsMD> objects) {
        // The built-in layout passed here is never shown, because getView inflates its own row
        // layout.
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
            v = vi.inflate(R.layout.activity_member_list_item, null);
        }
        // Views are looked up on every call, reused rows included, since a recycled row still
        // holds the previous record's text until it is overwritten below.
        txtLabel = (TextView) v.findViewById(R.id.accMemberDetailsLabel);
        txtName = (TextView) v.findViewById(R.id.accMemberDetailsName);
        MemberDetailsMD dataModel = data.get(position);
        txtLabel.setText(dataModel.getLabel());
        txtName.setText(dataModel.getName());

        return v;
    }


}
