package com.pribezo.nafakasacco.custobjects;

/**
 * One member account for AccountsAdpt: getLabel is the account name and getName the account
 * number (the adapter puts the label in the name view and the name in the number view).
 */
public class AccountsMD {

    private String label;
    private String name;

    /**
     * @param label the account name
     * @param name  the account number
     */
    public AccountsMD(String label, String name) {
        this.label = label;
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }
}
