/*
 * Holds process-wide session values in static fields, so any class can read what another has set
 * without passing objects between them. Each getter returns the current value and each setter
 * overwrites it with no checks or persistence, so values last only as long as the process and
 * start from the defaults declared below.
 */
package com.pribezo.nafakasacco.shared;

public class GlobalSettings {
    /**
     * Base endpoint of the remote web service, which callers can replace at run time through
     * setGLURL.
     */
    private static String GLURL="http://203.0.113.67:8280/Service1.asmx";
    private static String phone = "";
    /**
     * The only field with a non-empty default, so getSaccoID returns it until a setter replaces
     * it.
     */
    private static String saccoID ="00029";
    private static String PIN = "";
    private static String ServiceProviderName ="";
    private static String providerID ="";
    private static String memberaccountNo ="";
    private static String memberaccountName ="";

    public  static  String getServiceProviderName(){
        return ServiceProviderName;
    }

    public  static  void setServiceProviderName(String providerName){
        ServiceProviderName=providerName;
    }

    public  static  String getProviderID(){
        return providerID;
    }

    public  static  void setProviderID(String ProviderNo){
       providerID=ProviderNo;
    }

    public  static  String getMemberaccountNo(){
        return memberaccountNo;
    }

    public  static  void setMemberaccountNo(String memberAccountNo){
        memberaccountNo=memberAccountNo;
    }

    public  static  String getMemberaccountName(){
        return memberaccountName;
    }

    public  static  void  setMemberaccountName(String memberAccountName){
        memberaccountName=memberAccountName;
    }

    public static  String getGLURL(){
        return GLURL;
    }

    public static  void setGLURL(String url){
        GLURL=url;
    }

    public static  String getPhone(){
        return phone;
    }

    public static  void setPhone(String uphone){
        phone=uphone;
    }

    public static void setPIN(String ePIN){
        PIN=ePIN;
    }

    public static  String getPIN(){
        return PIN;
    }

    public static String getSaccoID() {
        return saccoID;
    }

    public static void setSaccoID(String saccoID) {
        // The class name is needed because the parameter shadows the field; without it the
        // parameter would be assigned to itself.
        GlobalSettings.saccoID = saccoID;
    }
}
