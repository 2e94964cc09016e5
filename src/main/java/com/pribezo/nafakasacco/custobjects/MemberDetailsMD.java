package com.pribezo.nafakasacco.custobjects;

/**
 * One member detail: a label such as "Name" and its value, shown by AccMemberAdpt.
 */
public class MemberDetailsMD {

    private String label;
    private String name;

    public MemberDetailsMD(String label, String name) {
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
