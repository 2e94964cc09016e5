/*
 * Covers the PIN change, the find-us screens, the website screen and the login screen's bottom
 * navigation, all against the per-test server. A PIN change goes through ChangePassword's form and
 * its confirmation dialogs. Its result is checked both in GlobalSettings and by a direct Login
 * call to the server. The find-us tests wait for the map view's text to name a marker, then follow
 * the website link into WebSite, and one test drives WebSite's WebViewClient callbacks by hand.
 */
package com.pribezo.nafakasacco;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.nafakasacco.base.ChangePassword;
import com.pribezo.nafakasacco.base.FindusA;
import com.pribezo.nafakasacco.base.LogiUserActivity;
import com.pribezo.nafakasacco.base.MainActivity;
import com.pribezo.nafakasacco.dialogs.SweetAlertDialog;
import com.pribezo.nafakasacco.navigation.FindUsActivity;
import com.pribezo.nafakasacco.navigation.WebSite;
import com.pribezo.nafakasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the PIN, the find-us map and website, and the login screens' bottom navigation. */
public class SettingsTest extends SaccoTest {

    /**
     * Fills the current, new and confirm PIN fields and presses change; the caller waits for
     * whichever dialog follows.
     */
    private ChangePassword changePin(String current, String newPin, String confirm) {
        ChangePassword screen = open(ChangePassword.class);
        ((EditText) screen.findViewById(R.id.etcurrentpassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etnewPIN)).setText(newPin);
        ((EditText) screen.findViewById(R.id.etConfirmPIN)).setText(confirm);
        screen.findViewById(R.id.btnChangePin).performClick();
        return screen;
    }

    private String sweetMessage() {
        // SweetAlertDialog keeps its text in its own view rather than the standard message view,
        // so the text is read from sweetContentTV directly.
        await(() -> dialog() instanceof SweetAlertDialog);
        return ((TextView) dialog().findViewById(R.id.sweetContentTV)).getText().toString();
    }

    @Test
    public void changingThePinMakesTheNewPinTheLoginPin() throws Exception {
        changePin(PIN, "5678", "5678");
        // The change is first confirmed in a dialog; only tapping Yes sends it.
        tap(awaitDialog("Are you sure to change pin?"), "Yes");
        awaitDialog("You have successfuly changed your Pin!");
        assertEquals("5678", GlobalSettings.getPIN());
        // derivedPhone now picks up the new PIN from GlobalSettings, and the server accepting pin
        // 5678 shows that it stored the change too.
        assertTrue(ask("Login", "phone", derivedPhone(), "pin", "5678", "SaccoID", "00029").contains("true"));
    }

    @Test
    public void afterAPinChangeTheSameDashboardStillBuysAirtime() {
        // The dashboard is built, then paused and stopped, as when another screen covers it,
        // before the PIN changes.
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        dashboard.pause().stop();
        changePin(PIN, "5678", "5678");
        tap(awaitDialog("Are you sure to change pin?"), "Yes");
        awaitDialog("You have successfuly changed your Pin!");
        // Brought back to the front after the change, the same instance must still load accounts
        // into its airtime dialog, whose account spinner is expected to hold two entries.
        dashboard.restart().resume();
        dashboard.get().findViewById(R.id.detailed_img_v).performClick();
        await(() -> dialog() != null && dialog().findViewById(R.id.spn_selectacc) != null);
        assertEquals(2, ((Spinner) dialog().findViewById(R.id.spn_selectacc)).getCount());
    }

    @Test
    public void aWrongCurrentPinIsRefusedAndNothingChanges() throws Exception {
        changePin("9999", "5678", "5678");
        // The old PIN still logs in at the server, so the refused change left nothing behind.
        awaitDialog("Wrong Current PIN!");
        assertTrue(ask("Login", "phone", derivedPhone(), "pin", PIN, "SaccoID", "00029").contains("true"));
    }

    @Test
    public void changingThePinWithoutAConnectionSaysSo() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the screen must refuse before calling the server, and
        // the stored PIN stays 1234.
        shadowOf(network).setActiveNetworkInfo(null);
        changePin(PIN, "5678", "5678");
        awaitDialog("No internet connection");
        assertEquals(PIN, GlobalSettings.getPIN());
    }

    @Test
    public void theNewPinMustBeConfirmedAndTheCurrentPinGiven() {
        changePin(PIN, "5678", "5679");
        // Here new and confirm differ, 5678 against 5679.
        assertTrue(sweetMessage().startsWith("Confirm PIN does not Match"));
        // Dismissing this dialog keeps the next wait from returning at once on a stale one, since
        // dialog() returns the newest dialog still showing.
        dialog().dismiss();
        // An empty current PIN is refused even though new and confirm match.
        changePin("", "5678", "5678");
        assertEquals("Enter Current PIN!", sweetMessage());
        assertEquals(PIN, GlobalSettings.getPIN());
    }

    /** Waits for the map placeholder to show the office marker, then taps the website link. */
    private Intent checkFindUs(Class<? extends AppCompatActivity> type) {
        AppCompatActivity screen = open(type);
        // The map fragment's view is read as a TextView whose text names the marker and its
        // position once the map is ready.
        TextView map = (TextView) screen.getSupportFragmentManager().findFragmentById(R.id.findusmap).getView();
        await(() -> map.getText().toString().contains("Marker: "));
        assertTrue(map.getText().toString(), map.getText().toString().contains(" at (-1.170931, 36.831370)"));
        screen.findViewById(R.id.toSite).performClick();
        // The link starts WebSite with the address in the urlSTR extra.
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertStarts(WebSite.class, web);
        assertTrue(web.getStringExtra("urlSTR").startsWith("http://"));
        return web;
    }

    @Test
    public void findUsShowsTheOfficeOnTheMapAndLinksToTheWebsite() {
        // Both find-us screens must behave the same way.
        checkFindUs(FindUsActivity.class);
        checkFindUs(FindusA.class);
    }

    @Test
    public void hidingTheFindUsPanelSlidesItDown() {
        FindusA screen = open(FindusA.class);
        screen.findViewById(R.id.txtHidePanel).performClick();
        View panel = screen.findViewById(R.id.Coord_findus);
        Animation slide = panel.getAnimation();
        assertNotNull(slide);
        // 400 ms is the length set on the slide.
        assertEquals(400, slide.getDuration());
        // run the slide to its end: the panel then stays where the slide left it
        long start = AnimationUtils.currentAnimationTimeMillis();
        // The first call fixes the start time, and the second lands at start plus the duration, so
        // the slide finishes.
        slide.getTransformation(start, new Transformation());
        slide.getTransformation(start + 400, new Transformation());
        // The expected top margin is the panel height times 5.2, cut to an int, so a panel 100 px
        // tall would end at 520.
        assertEquals((int) (panel.getHeight() * 5.2f), ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin);
    }

    @Test
    public void theWebsiteScreenLoadsTheUrlItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebSite.class)
                .putExtra("urlSTR", "http://www.cooperative.example/about").putExtra("wsiteSTR", "About");
        // Built from this intent, the screen starts with both extras already set.
        WebSite screen = Robolectric.buildActivity(WebSite.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webViewSocial);
        assertEquals("http://www.cooperative.example/about", shadowOf(web).getLastLoadedUrl());
        // the loading dialog shows while the page loads, and not for what it loads after that
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://www.cooperative.example/about", null);
        client.onLoadResource(web, "http://www.cooperative.example/about");
        // The latest dialog is the loading dialog raised by the callbacks above.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(web, "http://www.cooperative.example/about");
        client.onLoadResource(web, "http://www.cooperative.example/logo.png");
        assertFalse(loading.isShowing());
    }

    @Test
    public void theBottomNavigationNamesTheChosenTab() {
        LogiUserActivity screen = open(LogiUserActivity.class);
        BottomNavigationView nav = screen.findViewById(R.id.navigationbottom);
        TextView message = screen.findViewById(R.id.message);
        // Selecting a tab through the view runs the same listener a tap would, and that listener
        // writes the tab's name into the message view.
        nav.setSelectedItemId(R.id.navigation_findus);
        assertEquals(screen.getString(R.string.str_findus), message.getText().toString());
        nav.setSelectedItemId(R.id.navigation_loancalc);
        assertEquals(screen.getString(R.string.str_loancalc), message.getText().toString());
    }
}
