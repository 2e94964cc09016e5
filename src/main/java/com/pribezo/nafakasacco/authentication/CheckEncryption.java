/*
 * Derives a credential string from a password and a phone number. The password is joined to a
 * fixed shared key with a colon and MD5-hashed to lowercase hex. That hex is then joined to the
 * phone number with a colon, and the UTF-8 bytes of the result are Base64-encoded.
 * generatePassword relies on md5 for the hashing step and returns null if UTF-8 encoding is
 * reported unsupported.
 */
package com.pribezo.nafakasacco.authentication;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckEncryption{
    public static String generatePassword(String _password, String _sub_phone_no){

        String md5_encrypted_text = null;
        String encrypted_text = null;
        String to_be_encrypted = "";

        try{
            String sharedKey = "SHARED_KEY_PLACEHOLDER";

            to_be_encrypted = _password + ":" + sharedKey;

            md5_encrypted_text = md5(to_be_encrypted);

            to_be_encrypted = md5_encrypted_text + ":" + _sub_phone_no;

            byte[] test_utf8 = to_be_encrypted.getBytes("UTF-8");
            // Base64.DEFAULT wraps its output with line breaks, so the returned string ends with a
            // newline.
            encrypted_text = Base64.encodeToString(test_utf8, Base64.DEFAULT);


        } catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return encrypted_text;
    }

    public static String md5(String string)
    {
        String result = null;
        MessageDigest messageDigest = null;

        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() here uses the platform default charset, while generatePassword encodes
            // its own final string as UTF-8.
            byte[] byteOfData = string.getBytes();
            StringBuilder hexString = new StringBuilder();
            for(byte b : messageDigest.digest(byteOfData))
            {
                // %02x pads each digest byte to two lowercase hex digits, so byte 0x0a becomes
                // "0a" and the 16-byte MD5 digest always yields 32 characters.
                hexString.append(String.format("%02x",b));
            }
            result = hexString.toString();
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return result;
    }


}
