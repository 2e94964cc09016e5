package com.pribezo.nafakasacco.madapter;

import android.content.Context;

import com.pribezo.nafakasacco.custobjects.MiniStatementMD;

import java.util.ArrayList;

/**
 * Loan guarantor / guarantee rows. They reuse MiniStatementMD and the statement's three-column
 * row: getDate holds the loan number, getDescription the name and getAmount the amount, under
 * the LN NO / Name / AMOUNT headers.
 */
public class LoansAdapter extends MiniStatementAdapter {

    public LoansAdapter(Context context, ArrayList<MiniStatementMD> objects) {
        super(context, objects);
    }
}
