/*
 * Drives phone registration, code confirmation and PIN login through Robolectric against the
 * server the base class starts for each test. It checks what the screens show and what they leave
 * in the default shared preferences. Server-side checks read the server's record of sent texts, or
 * seed the server with ask before a screen opens. A last test decodes what generatePassword
 * produces to pin down its layout.
 */
package com.pribezo.nafakasacco;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.authentication.Confirm;
import com.pribezo.nafakasacco.authentication.SaccoVerify;
import com.pribezo.nafakasacco.base.LoginUserActivity;
import com.pribezo.nafakasacco.base.MainActivity;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering a phone, confirming the texted code, logging in, and the login screen's routing. */
public class RegistrationTest extends SaccoTest {

    /**
     * Missing keys read as "", so an assertion on an unset preference fails as a plain string
     * mismatch rather than on a null.
     */
    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    @Test
    public void registeringAPhoneTextsACodeAndOpensConfirm() {
        SaccoVerify screen = open(SaccoVerify.class);
        ((EditText) screen.findViewById(R.id.ETphoneNo)).setText("0733444555");
        screen.findViewById(R.id.btnVerify).performClick();
        assertStarts(Confirm.class, awaitStarted(screen));
        // The number typed in local form, "0733444555", is expected to be stored with its leading
        // 0 replaced by +254.
        assertEquals("+254733444555", pref("UserPhone"));
        // The server records each text as "phone: body", and the body must end with the uniQID
        // preference the screen saved, tying the texted code to the stored one.
        String sms = server.sentMessages().get(0);
        assertTrue(sms, sms.startsWith("+254733444555: ") && sms.endsWith(pref("uniQID")));
    }

    @Test
    public void badPhonesAndShortCodesAreRefusedBeforeAnyCall() {
        SaccoVerify screen = open(SaccoVerify.class);
        EditText phone = screen.findViewById(R.id.ETphoneNo);
        // Each row pairs an input with the field error it must raise: empty, already in +254 form,
        // nine digits, and ten digits that do not start with 0.
        String[][] cases = {{"", "This field is required"}, {"+254733444555", "Please enter phone No correctly"},
                {"073344455", "Phone No entered too short"}, {"2547334445", "Please enter phone No correctly"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            screen.findViewById(R.id.btnVerify).performClick();
            assertEquals(c[1], phone.getError().toString());
        }
        Confirm confirm = open(Confirm.class);
        EditText code = confirm.findViewById(R.id.verify);
        code.setText("1234");
        confirm.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Invalid Code", code.getError().toString());
        // No text was sent and no dialog appeared, so none of the refused inputs got past the
        // screens' own checks.
        assertTrue(server.sentMessages().isEmpty());
        assertNull(dialog());
    }

    @Test
    public void confirmingTheTextedCodeOpensLogin() throws Exception {
        // Seeds the server with code 67890 for the signed-in phone, so the code typed below is the
        // one the server expects.
        ask("UpdateVerificationCode", "phone", PHONE, "saccoID", "00029", "code", "67890");
        Confirm screen = open(Confirm.class);
        ((EditText) screen.findViewById(R.id.verify)).setText("67890");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertStarts(LoginUserActivity.class, awaitStarted(screen));
        assertEquals("67890", pref("VCode"));
    }

    @Test
    public void aWrongCodeIsRefused() {
        Confirm screen = open(Confirm.class);
        ((EditText) screen.findViewById(R.id.verify)).setText("99999");
        screen.findViewById(R.id.btnConfirm).performClick();
        // 99999 differs from the code the server holds, so a failure dialog shows and no screen is
        // started.
        awaitDialog("Could not validate Code");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void loggingInWithThePinOpensTheDashboard() {
        // Clearing the PIN first means the final assertion sees the PIN stored by the login
        // itself, not the one signIn set before the test.
        GlobalSettings.setPIN("");
        LoginUserActivity screen = open(LoginUserActivity.class);
        ((EditText) screen.findViewById(R.id.loginPassword)).setText(PIN);
        screen.findViewById(R.id.btnLogin).performClick();
        assertStarts(MainActivity.class, awaitStarted(screen));
        assertEquals(PIN, GlobalSettings.getPIN());
    }

    @Test
    public void aWrongPinIsRefused() {
        LoginUserActivity screen = open(LoginUserActivity.class);
        ((EditText) screen.findViewById(R.id.loginPassword)).setText("9999");
        screen.findViewById(R.id.btnLogin).performClick();
        awaitDialog("Please ensure you input correct PIN");
    }

    @Test
    public void loginRoutesNewAndHalfRegisteredUsers() {
        // commit writes synchronously, so the screen opened next sees empty preferences and must
        // send a new user to registration.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        LoginUserActivity fresh = open(LoginUserActivity.class);
        assertStarts(SaccoVerify.class, shadowOf(fresh).getNextStartedActivity());
        // With only RK set to "Sent", a code was requested but never confirmed, and login must
        // route to Confirm.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RK", "Sent").commit();
        LoginUserActivity halfway = open(LoginUserActivity.class);
        assertStarts(Confirm.class, shadowOf(halfway).getNextStartedActivity());
        // With the full signed-in state restored, the login screen starts nothing.
        signIn(PHONE, CODE, PIN);
        assertNull(shadowOf(open(LoginUserActivity.class)).getNextStartedActivity());
    }

    @Test
    public void derivedPhoneIsBase64OfMd5AndPhone() {
        // Decoded from Base64, the result must read as the MD5 of the first argument with a fixed
        // suffix, then a colon and the phone.
        String value = CheckEncryption.generatePassword("a:b", "+254700000001");
        String md5 = CheckEncryption.md5("a:b:SHARED_KEY_PLACEHOLDER");
        // trim and the MIME decoder allow for line breaks in the encoded text.
        assertEquals(md5 + ":+254700000001", new String(Base64.getMimeDecoder().decode(value.trim())));
        // 32 characters matches the hex form of a 128-bit MD5 digest.
        assertEquals(32, md5.length());
    }
}
