/*
 * Drives WifiSecurityActivity and WifiUtils under Robolectric. setUp fakes Wi-Fi that is on,
 * connected to HomeNet, encrypted and validated, with an unreadable ARP table, so every check
 * passes; each test changes one piece of that state before open() builds the activity. idle() runs
 * the main looper's queued work, such as broadcasts and the scan's progress posts. The scan's loop
 * runs on an AsyncTask thread in real time, so ringValue sleeps before reading, and finishScan
 * waits on the task itself.
 */
package com.elravo.antivirus.wifisecurity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elravo.antivirus.R;
import com.elravo.antivirus.activities.SafeActivity;
import com.elravo.antivirus.wifisecurity.util.WifiUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The screen's jobs, through the activity as Robolectric launches it, then the checks' rules. */
@RunWith(RobolectricTestRunner.class)
public class WifiSecurityActivityTest {

    /**
     * Each test gets fresh files for its ARP tables, deleted when it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the same shadowed services WifiUtils reaches through the application context, so
     * what the test sets here is what the checks read.
     */
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Set by open(); a second open() in one test replaces both with a new activity.
     */
    private ActivityController<WifiSecurityActivity> controller;
    private WifiSecurityActivity activity;

    /** Wi-Fi on, connected to HomeNet, which passes every check. */
    @Before
    public void setUp() {
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // Must equal the scan result's BSSID below, or the encryption check finds no result and
        // fails.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifiManager).setConnectionInfo(info);
        setScanResult("02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]");
        // One capability only: VALIDATED without CAPTIVE_PORTAL passes both network checks.
        setActiveCapability(NET_CAPABILITY_VALIDATED);
        // An unreadable ARP table shows no poisoning, whatever this machine's own table holds.
        setArpTable("/nonexistent/arp");
    }

    private void setScanResult(String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.capabilities = capabilities;
        // Replaces the whole scan list with this one access point.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(result));
    }

    private void setActiveCapability(int capability) {
        // A fresh object holding only the given capability, so a later call drops the earlier one:
        // setting CAPTIVE_PORTAL also removes VALIDATED.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(capability);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static void setArpTable(String path) {
        // Writes the package-private static by reflection; setUp resets it for each test, so one
        // test's path does not carry over.
        ReflectionHelpers.setStaticField(WifiUtils.class, "arpTablePath", path);
    }

    private WifiSecurityActivity open() {
        // setup() takes the activity through create, start, resume and visible, as a launch would.
        controller = Robolectric.buildActivity(WifiSecurityActivity.class).setup();
        return activity = controller.get();
    }

    private static void idle() {
        // Runs what is queued on the main looper now; without it, posted work such as broadcasts
        // and onPostExecute keeps waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapCentre() {
        // The centre ring is the scan's start button.
        activity.progress.performClick();
        idle();
    }

    /** The ring's value after the scan has run 300 ms more. */
    private float ringValue() throws InterruptedException {
        // Real time is needed because the scan's loop runs on its own thread; idle then delivers
        // the progress it posted meanwhile.
        Thread.sleep(300);
        idle();
        // Read by reflection from the ring's private value field.
        return ReflectionHelpers.<Float>getField(activity.progress, "value");
    }

    private AsyncTask<?, ?, ?> scanTask() {
        return ReflectionHelpers.getField(activity, "scanTask");
    }

    /** Waits for the scan's loop to end, then runs onPostExecute. */
    private void finishScan() throws Exception {
        // Throws if the background work has not ended within 30 s; onPostExecute is posted to the
        // main looper, so idle runs it.
        scanTask().get(30, TimeUnit.SECONDS);
        idle();
    }

    private static int image(ImageView view) {
        // Tells which drawable resource the image view was set from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void assertShowsWifi(boolean connected) {
        // getString ignores the SSID argument for a string with no placeholder, so one call serves
        // both states.
        assertEquals(app.getString(connected ? R.string.wifi_name : R.string.wifi_is_not_connected, "HomeNet"),
                activity.tv_wifi.getText().toString());
        assertEquals(connected ? R.drawable.ic_center_wifi : R.drawable.ic_center_wifi_dis, image(activity.progress));
    }

    private static AlertDialog dialog() {
        // The most recent dialog shown in this test, whichever code showed it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void opensWithTitleAndTheWifiStateInLabelAndIcon() {
        // The package's launcher intent must resolve to this activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WifiSecurityActivity.class.getName(), launch.getComponent().getClassName());
        open();
        assertEquals(app.getString(R.string.wifi_security), activity.getSupportActionBar().getTitle());
        assertShowsWifi(true);
        // After a pause and resume with no scan running, the centre pulses with a ScaleAnimation,
        // as scaleView starts.
        controller.pause().resume();
        assertTrue(activity.progress.getAnimation() instanceof ScaleAnimation);

        // The new activity reads the disabled state when it is created.
        wifiManager.setWifiEnabled(false);
        open();
        assertShowsWifi(false);
    }

    @Test
    public void connectionChangesSwitchLabelAndIcon() {
        // Wi-Fi stays reported as off throughout, so the label must follow each broadcast's
        // network state rather than isWifiEnabled.
        wifiManager.setWifiEnabled(false);
        open();
        for (NetworkInfo.State state : new NetworkInfo.State[] {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED}) {
            // The broadcast carries only a NetworkInfo; CONNECTED must bring the name and
            // connected icon, DISCONNECTED the not-connected ones.
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
            idle();
            assertShowsWifi(state == NetworkInfo.State.CONNECTED);
        }
    }

    @Test
    public void tapWithWifiOffOpensWifiSettingsInsteadOfScanning() {
        wifiManager.setWifiEnabled(false);
        open();
        tapCentre();
        // With Wi-Fi off a tap sends the user to the system Wi-Fi settings, and scanTask stays
        // null.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(scanTask());
    }

    @Test
    public void backAndUpCloseAtOnceWithNoScan() {
        open().onBackPressed();
        assertTrue(activity.isFinishing());
        // clickMenuItem is true only when the activity handled Up; this is a second, new activity.
        assertTrue(shadowOf(open()).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // With no scan running, neither key asks before closing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backDuringScanAsksAndStoppingShowsNoVerdict() throws Exception {
        open();
        tapCentre();
        activity.onBackPressed();
        // A running scan makes Back ask first.
        assertEquals(app.getString(R.string.stop_scanning), text(dialog(), android.R.id.message));
        // Cancel leaves the activity open and the scan going.
        press(dialog(), BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // The left call runs first, so this checks that the ring still rises across 300 ms.
        assertTrue(ringValue() < ringValue());

        // Up asks the same question; this time OK finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog confirm = dialog();
        press(confirm, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The background loop still runs to its end, but the ring stays below 100, no verdict
        // activity starts and no new dialog replaces the stop prompt.
        finishScan();
        assertTrue(ringValue() < 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(confirm, dialog());
    }

    @Test
    public void scanShowsEachCheckInTurnThenTheSecureVerdict() throws Exception {
        open();
        tapCentre();
        // During a scan the check list shows and the centre no longer takes taps.
        assertEquals(View.VISIBLE, activity.scan_info.getVisibility());
        assertFalse(activity.progress.isClickable());
        ImageView[] checks = {activity.load_network_encryption, activity.load_no_captive_portal,
                activity.load_internet_connection, activity.load_no_arp_poisoning};
        float value;
        // Samples every 300 ms until the task ends. Each check owns a quarter of the ring: at
        // value 60, checks 0 and 1 show done, check 2's spinner is visible without its result, and
        // check 3 is still hidden.
        do {
            value = ringValue();
            for (int i = 0; i < checks.length; i++) {
                // A check's spinner starts as the one before it shows its result.
                assertEquals(value >= 25 * i ? View.VISIBLE : View.INVISIBLE, checks[i].getVisibility());
                assertEquals(value >= 25 * (i + 1), image(checks[i]) == R.drawable.done);
            }
        } while (scanTask().getStatus() != AsyncTask.Status.FINISHED);
        // The last sample, taken after the task finished, is exactly 100.
        assertEquals(100, value, 0);

        Intent verdict = shadowOf(activity).getNextStartedActivity();
        // The verdict intent must name an activity declared in the manifest.
        assertNotNull(verdict.resolveActivity(app.getPackageManager()));
        assertTrue(activity.isFinishing());
        // Launched with that intent, SafeActivity shows the secure message it carries.
        SafeActivity safe = Robolectric.buildActivity(SafeActivity.class, verdict).setup().get();
        assertEquals(app.getString(R.string.wifi_is_secure), ((TextView) safe.findViewById(R.id.tv_result)).getText().toString());
    }

    @Test
    public void failingCheckGetsTheNotSecureDialogWhoseDisconnectOpensSettings() throws Exception {
        // "[ESS]" names no encryption, so only the first check fails.
        setScanResult("02:00:00:00:00:01", "[ESS]");
        open();
        tapCentre();
        // The not-secure dialog comes from onPostExecute, which finishScan runs.
        finishScan();
        assertEquals(R.drawable.ic_warning, image(activity.load_network_encryption));
        assertEquals(app.getString(R.string.wifi_is_not_secure), text(dialog(), R.id.alertTitle));
        assertEquals(app.getString(R.string.please_disconnect, "HomeNet"), text(dialog(), android.R.id.message));
        assertEquals(app.getString(R.string.disconnect), dialog().getButton(BUTTON_POSITIVE).getText().toString());
        // Disconnect opens the system Wi-Fi settings and closes this screen.
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notSecureDialogCloseOnlyCloses() {
        // Shows the activity's own not-secure dialog directly, with no scan.
        open().showConfirmDialog();
        assertEquals(app.getString(R.string.close), dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        // Close finishes the screen and starts nothing.
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingFreezesTheScanAndReturningResumesItAndRefreshesTheLabel() throws Exception {
        open();
        tapCentre();
        // While paused the ring does not move between two reads 300 ms apart.
        controller.pause();
        float paused = ringValue();
        assertEquals(paused, ringValue(), 0);

        // Changed while paused, so only the resume can bring it to the label.
        wifiManager.setWifiEnabled(false);
        controller.resume();
        assertShowsWifi(false);
        // No pulse while a scan runs.
        assertNull(activity.progress.getAnimation());
        // The scan continues once resumed.
        assertTrue(ringValue() > paused);
        // Lets the background task end before the test does.
        finishScan();
    }

    @Test
    public void bindingFillsEveryViewAndUnbindClearsThemOnce() {
        open();
        Unbinder unbinder = ButterKnife.bind(activity);
        // Kept because unbind nulls activity.progress.
        View centre = activity.progress;
        assertTrue(centre.hasOnClickListeners());
        for (Object view : boundViews()) assertNotNull(view);
        unbinder.unbind();
        for (Object view : boundViews()) assertNull(view);
        assertFalse(centre.hasOnClickListeners());
        // ButterKnife's unbinder throws on a second unbind.
        assertThrows(IllegalStateException.class, unbinder::unbind);
    }

    private Object[] boundViews() {
        // Every view field the binding fills, all set after bind and all null after unbind.
        return new Object[] {activity.progress, activity.tv_wifi, activity.scan_info, activity.load_network_encryption,
                activity.load_no_captive_portal, activity.load_internet_connection, activity.load_no_arp_poisoning,
                activity.network_encryption, activity.no_captive_portal, activity.internet_connection, activity.no_arp};
    }

    @Test
    public void encryptionCheckReadsTheConnectedAccessPointsScanResult() {
        // The access point from setUp passes.
        assertTrue(WifiUtils.checkNetworkEncryption(app));
        setScanResult("02:00:00:00:00:01", "[ESS]");
        assertFalse(WifiUtils.checkNetworkEncryption(app));
        // No scan result for the connected access point.
        setScanResult("02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]");
        assertFalse(WifiUtils.checkNetworkEncryption(app));
    }

    @Test
    public void captivePortalAndInternetChecksReadTheActiveNetwork() {
        assertTrue(WifiUtils.checkNoCaptivePortal(app));
        assertTrue(WifiUtils.checkInternetConnection(app));
        setActiveCapability(NET_CAPABILITY_CAPTIVE_PORTAL);
        assertFalse(WifiUtils.checkNoCaptivePortal(app));
        assertFalse(WifiUtils.checkInternetConnection(app));
        // With no active network the test expects both checks to fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(WifiUtils.checkNoCaptivePortal(app));
        assertFalse(WifiUtils.checkInternetConnection(app));
    }

    private boolean arpCheckOn(String... hardwareAddresses) throws Exception {
        File table = folder.newFile();
        String text = "IP address HW type Flags HW address Mask Device\n";
        // Every row uses the same IP, so only hardware addresses can make the check fail; the
        // check skips the header line.
        for (String address : hardwareAddresses) text += "10.0.0.1 0x1 0x2 " + address + " * wlan0\n";
        Files.write(table.toPath(), text.getBytes());
        setArpTable(table.getPath());
        // Reads the file just written, through the redirected path.
        return WifiUtils.checkARPPoisoning();
    }

    @Test
    public void arpCheckFailsWhenTwoNeighboursShareAHardwareAddress() throws Exception {
        // Two different addresses pass; the same one twice fails.
        assertTrue(arpCheckOn("02:00:00:00:00:01", "02:00:00:00:00:07"));
        assertFalse(arpCheckOn("02:00:00:00:00:01", "02:00:00:00:00:01"));
        // Incomplete entries all carry the zero address.
        assertTrue(arpCheckOn("00:00:00:00:00:00", "00:00:00:00:00:00"));
    }
}
