package com.pribezo.nafakasacco.custobjects;

/**
 * One row of three columns: for a statement the date, description and amount; the loan screens
 * reuse it for loan number, name and amount.
 */
public class MiniStatementMD {

    private String date;
    private String description;
    private String amount;

    public MiniStatementMD(String date, String description, String amount) {
        this.date = date;
        this.description = description;
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }
}
