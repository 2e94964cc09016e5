package com.pribezo.nafakasacco.custobjects;

/**
 * One account balance (name, label, value) for AccBalanceAdp, or one loan (name, loan number,
 * interest, value) for loanBalanceAdp. Fields a constructor does not set stay null.
 */
public class AccBalancesMD {

    private String account_name;
    private String account_balance_label;
    private String account_balance_value;
    private String loanno;
    private String interest;

    public AccBalancesMD(String account_name, String account_balance_label, String account_balance_value) {
        this.account_name = account_name;
        this.account_balance_label = account_balance_label;
        this.account_balance_value = account_balance_value;
    }

    public AccBalancesMD(String account_name, String loanno, String interest, String account_balance_value) {
        this.account_name = account_name;
        this.loanno = loanno;
        this.interest = interest;
        this.account_balance_value = account_balance_value;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getAccount_balance_label() {
        return account_balance_label;
    }

    public String getAccount_balance_value() {
        return account_balance_value;
    }

    public String getLoanno() {
        return loanno;
    }

    public String getInterest() {
        return interest;
    }
}
