/*
 * Drives LogActivity under Robolectric against a local HTTP server that is started once for the
 * class from a one-user file. Each test routes HTTP through that server by setting proxy
 * properties. AsyncTask work runs inline, so idling the main looper finishes a request and its
 * screen update. Tests cover the WiFi check, device registration, logging in through either
 * button, the web view, the options menu, the site button, sendadd and the parser's handling of a
 * malformed answer.
 */
package com.mycompany.caengalretailerlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xmlpull.v1.XmlPullParserException;

import stubs.RetailLoginServer;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    /**
     * The exact feedback LogActivity shows after a rejected username or password. Two tests
     * compare against it.
     */
    private static final String MISMATCH = "That username or password information doesn't match our records. Please try again.";
    /**
     * Shared by every test in the class, so device registrations made in one test persist into
     * later ones.
     */
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        Path users = Files.createTempFile("users", ".txt");
        // One user line in the form username password client retailer. Ana, with secret1, belongs
        // to client acme and retailer shop7, the values assertOpensRetailerApp expects in the URL.
        Files.writeString(users, "ana secret1 acme shop7\n");
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        server = RetailLoginServer.start(0, users.toString());
    }

    @Before
    public void pointAtServer() {
        // Plain-HTTP connections that honour the standard proxy properties are sent to the local
        // server, whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // AsyncTask background work runs on the calling thread. The idle of the main looper that
        // follows then delivers its result to the UI.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void clearProxy() {
        // Clearing the properties stops the proxy from leaking into test classes that run
        // afterwards.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Sets the device id before the activity is built, started and resumed. It then idles the
     * looper so that any request made on startup has been answered. Each test passes its own id
     * because registrations outlive the test.
     */
    private LogActivity start(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(LogActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and clicks the given button, then idles until the request it triggers has
     * been answered and shown.
     */
    private static void enter(LogActivity activity, String uname, String pword, int button) {
        ((EditText) activity.findViewById(R.id.unameentry)).setText(uname);
        ((EditText) activity.findViewById(R.id.pwordentry)).setText(pword);
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the next intent the activity started targets webActivity. Its URL must be built
     * from mainurl, with acme as cl and shop7 as ret.
     */
    private static void assertOpensRetailerApp(LogActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(webActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LogActivity.mainurl + "/retapp.html?cl=acme&ret=shop7", intent.getStringExtra("urltosend"));
    }

    @Test
    public void withoutWifiAsksToConnect() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals("You are not connected via WiFi. Please connect and try again.", text(start("dev-wifi"), R.id.res_str));
    }

    @Test
    public void registrationCheckOffersRegisteringOrReportsServerDown() throws Exception {
        // The server has never registered this id, so the activity offers registration.
        LogActivity activity = start("dev-new");
        assertTrue(text(activity, R.id.res_str).startsWith("This device still needs to be registered."));
        assertEquals("Register device", text(activity, R.id.taskbutton));

        // Once the socket closes, nothing listens on its port, so the next start cannot reach any
        // server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        assertTrue(text(start("dev-down"), R.id.res_str).startsWith("There was a problem connecting."));
    }

    @Test
    public void registerThenLogInThroughLoginButton() {
        LogActivity activity = start("dev-reg");
        enter(activity, "ana", "wrong", R.id.taskbutton);
        assertEquals(MISMATCH, text(activity, R.id.checkdevicefeedback));
        assertEquals(View.GONE, activity.findViewById(R.id.loginbutton).getVisibility());

        // Only after the right password has registered the device does the login button accept the
        // same credentials and open the retailer app.
        enter(activity, "ana", "secret1", R.id.taskbutton);
        assertTrue(text(activity, R.id.checkdevicefeedback).startsWith("The device has been registered successfully."));
        enter(activity, "ana", "secret1", R.id.loginbutton);
        assertOpensRetailerApp(activity);
    }

    @Test
    public void registeredDeviceLogsInThroughFragment() {
        // A first activity registers dev-known. The second start then finds the device registered,
        // so the same task button now logs in.
        enter(start("dev-known"), "ana", "secret1", R.id.taskbutton);
        LogActivity activity = start("dev-known");
        assertTrue(text(activity, R.id.res_str).startsWith("This device has been registered."));
        assertEquals("Log in", text(activity, R.id.taskbutton));

        enter(activity, "ana", "wrong", R.id.taskbutton);
        assertEquals(MISMATCH, text(activity, R.id.checkdevicefeedback));
        enter(activity, "ana", "secret1", R.id.taskbutton);
        assertOpensRetailerApp(activity);
    }

    @Test
    public void webActivityLoadsTheUrlItWasSent() {
        LogActivity activity = start("dev-web");
        // Calls gosite directly, skipping the login requests. The intent it sends is then used to
        // build webActivity.
        activity.gosite("acme", "shop7");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        webActivity web = Robolectric.buildActivity(webActivity.class, sent).setup().get();
        // webActivity sets the WebView as its entire content, so the view is the first child of
        // android.R.id.content.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(sent.getStringExtra("urltosend"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void settingsItemIsConsumed() {
        LogActivity activity = start("dev-menu");
        // A PopupMenu provides a working Menu to inflate into, since no action bar is involved.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.res_str)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_settings);
        assertEquals("Settings", item.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(item));
    }

    @Test
    public void visitSiteButtonOpensGoogle() {
        LogActivity activity = start("dev-site");
        ((ViewGroup) activity.findViewById(R.id.res_str).getParent()).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.google.com", intent.getDataString());
    }

    @Test
    public void sendaddPrintsTheHomePage() {
        LogActivity activity = start("dev-send");
        // System.out is swapped to capture what sendadd prints. It is restored in finally, even if
        // sendadd throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            activity.sendadd();
        } finally {
            System.setOut(console);
        }
        // This text is the server's answer to the path "/", so the check passes only if sendadd
        // fetched that page and printed it.
        assertTrue(printed.toString().contains("Retail-login stand-in home page"));
    }

    @Test
    public void malformedAnswerLeavesFieldsEmpty() {
        CaengalXMLParser parser = new CaengalXMLParser();
        assertThrows(XmlPullParserException.class,
                () -> parser.parse(new ByteArrayInputStream("<response><status>OK</status><update>NA</status></response>".getBytes())));
        assertEquals("", parser.currstatus + parser.currupdate + parser.currclient + parser.currretailer);
    }
}
