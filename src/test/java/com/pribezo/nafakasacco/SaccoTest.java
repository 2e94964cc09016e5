/*
 * Base class for the app's Robolectric tests. Before each test it starts a SOAP server from a data
 * file, points GlobalSettings at that server's URL and writes the signed-in member state, and
 * after the test it stops the server. Its helpers open screens, pump the main looper until
 * background work shows a dialog or starts a screen, press dialog buttons, and call the server
 * directly to check its data. Screens must be opened only after startServer has run, because they
 * read the URL and member state it sets.
 */
package com.pribezo.nafakasacco;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribezo.nafakasacco.authentication.CheckEncryption;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import soapserver.SaccoServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stand-in server on 127.0.0.1 with the shipped data file, and the app
 * pointed at it. Member Jane (+254712345678, code 12345, PIN 1234) is signed in the way
 * LoginUserActivity leaves a member after a good login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SaccoTest {
    protected static final String PHONE = "+254712345678";
    protected static final String CODE = "12345";
    protected static final String PIN = "1234";

    /**
     * Each test gets its own server; some tests stop it part-way so that the app's later calls
     * fail.
     */
    protected SaccoServer server;

    @Before
    public void startServer() throws Exception {
        // The port is passed as 0 and the address is read back through url(), so no fixed port is
        // assumed. The data file path is relative to the working directory.
        server = SaccoServer.start(0, Paths.get("stubs/server/sacco-data.txt"));
        // This is set before any screen opens, so every call the app makes goes to this server.
        GlobalSettings.setGLURL(server.url());
        signIn(PHONE, CODE, PIN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn(String phone, String code, String pin) {
        // commit, unlike apply, writes synchronously, so a screen opened right after reads these
        // values. RK "Sent" plus a code is the state in which the login screen starts no other
        // screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RK", "Sent").putString("VCode", code).putString("UserPhone", phone).commit();
        GlobalSettings.setPhone(phone);
        GlobalSettings.setPIN(pin);
    }

    protected <T extends Activity> T open(Class<T> type) {
        // setup takes the activity through create, start, resume and visible, so its views and
        // listeners are ready on return.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Runs the main looper, letting background calls finish, until done holds. */
    protected void await(BooleanSupplier done) {
        // The wait ends twenty seconds from now; past that it fails instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the callbacks that background work has posted to the main thread before the
            // condition is checked, so results delivered that way are seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short pause lets background threads progress between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest dialog on screen that is not a progress dialog, or null. */
    protected Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog, skipping closed ones and progress dialogs, so
        // that a loading spinner does not hide the alert behind it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                return d;
            }
        }
        return null;
    }

    /** Waits for a dialog whose message contains text, and returns it. */
    protected Dialog awaitDialog(String text) {
        await(() -> dialog() != null && message(dialog()).contains(text));
        return dialog();
    }

    protected static String message(Dialog d) {
        TextView message = d.findViewById(android.R.id.message);
        // Dialogs without the standard message view give "", so contains checks on them stay false
        // instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    /** Taps the dialog button showing this word. */
    protected void tap(Dialog d, String word) {
        // button1, button2 and button3 are an AlertDialog's positive, negative and neutral
        // buttons; the word is matched ignoring case.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            Button b = d.findViewById(id);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(word)) {
                b.performClick();
                // Idling after the click lets work posted by the click handler start before the
                // caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + word);
    }

    protected Intent awaitStarted(Activity from) {
        // A one-element array carries the intent out of the lambda. getNextStartedActivity removes
        // the intent it returns, so the non-null one must be kept the moment it appears.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** What the signed-in member's screens send as "phone". */
    protected static String derivedPhone() {
        // Phone, PIN and id are read from GlobalSettings at call time, so after a PIN change the
        // value is built with the new PIN. The code part is always the CODE constant.
        return CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + CODE + ":"
                + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());
    }

    /** Asks the server directly (to check what a job changed); returns the reply body. */
    protected String ask(String method, String... namesAndValues) throws Exception {
        SoapObject request = new SoapObject("http://tempuri.org/", method);
        // Arguments come as name and value pairs, so ("phone", p, "saccoID", "00029") adds two
        // properties.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet selects ksoap2's .NET-style encoding for the request.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        new HttpTransportSE(server.url()).call("http://tempuri.org/" + method, envelope);
        // The reply comes back as text, so tests check it with contains.
        return envelope.bodyIn.toString();
    }
}
