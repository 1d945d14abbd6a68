/*
 * Static helpers whose only state is the ARP table path: they read the system WifiManager and
 * ConnectivityManager and the kernel's ARP table. The four checks are independent of each other
 * and may run in any order; isWifiEnabled and getWifiName describe the connection, and scaleView
 * animates a view.
 */
package com.elravo.antivirus.wifisecurity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Wi-Fi state and the scan's four checks. Each check returns true when it finds the network safe.
 * They run on the main thread, so each reads only what Android already knows.
 */
public class WifiUtils {

    // The kernel's ARP table; a test points it at a table it writes.
    static String arpTablePath = "/proc/net/arp";

    /**
     * Going through the application context keeps the manager from holding on to the caller, which
     * may be an activity.
     */
    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * The connected network's SSID, without the quotes Android puts around it.
     */
    public static String getWifiName(Context context) {
        String ssid = getWifiManager(context).getConnectionInfo().getSSID();
        // For "\"HomeNet\"" this gives "HomeNet". The length check keeps a lone quote, which both
        // starts and ends with a quote, away from substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * True when the scan result of the connected access point names any encryption. An open
     * network, or no scan result for that access point, fails.
     */
    public static boolean checkNetworkEncryption(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // Can be null when not connected; equalsIgnoreCase then never matches and the check fails.
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        for (ScanResult result : wifiManager.getScanResults()) {
            // Compared case-insensitively since the two addresses may differ in hex case. The
            // first result with this BSSID decides: "[WPA2-PSK-CCMP][ESS]" contains WPA and
            // passes, while "[ESS]" names none of the five and fails.
            if (result.BSSID != null && result.BSSID.equalsIgnoreCase(bssid))
                return result.capabilities.matches(".*(WEP|WPA|RSN|SAE|EAP).*");
        }
        return false;
    }

    /**
     * True when the active network is not held behind a captive portal; false with no active
     * network.
     */
    public static boolean checkNoCaptivePortal(Context context) {
        NetworkCapabilities capabilities = getActiveNetworkCapabilities(context);
        // capabilities is null when no network is active, which fails the check instead of
        // throwing.
        return capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    /**
     * True when Android's own check reached the internet through the active network.
     */
    public static boolean checkInternetConnection(Context context) {
        NetworkCapabilities capabilities = getActiveNetworkCapabilities(context);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static NetworkCapabilities getActiveNetworkCapabilities(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager.getActiveNetwork();
        // A null here is how both callers learn there is no active network.
        return network == null ? null : connectivityManager.getNetworkCapabilities(network);
    }

    /**
     * False when two ARP entries share one real hardware address, the sign of a neighbour
     * answering for another's IP. A table that can't be read (newer Android denies it) shows no
     * such sign.
     */
    public static boolean checkARPPoisoning() {
        Set<String> hardwareAddresses = new HashSet<>();
        // Opening a missing or denied path throws, which the catch below turns into a pass.
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            // The first line is the column header.
            String line = reader.readLine();
            // Reading the header into line before the loop discards it; an empty file ends the
            // loop at once and passes.
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] fields = line.trim().split("\\s+");
                // Rows with fewer than four fields are skipped, as is the zero address, so several
                // incomplete entries never count as a shared address.
                if (fields.length < 4 || fields[3].equals("00:00:00:00:00:00"))
                    continue;
                // Lowercasing makes "AA:..." and "aa:..." the same address; add returns false for
                // one already seen, so the first duplicate ends the read.
                if (!hardwareAddresses.add(fields[3].toLowerCase()))
                    return false;
            }
        } catch (IOException e) {
            return true;
        }
        return true;
    }

    /**
     * Pulses the view once: it grows a little and shrinks back.
     */
    public static void scaleView(View view) {
        // Scales both axes from 1 to 1.1 about the view's centre, the pivots being half its own
        // width and height.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(300);
        // REVERSE with one repeat plays forward once and then backward once, so the pulse lasts
        // 600 ms and ends at normal size.
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(1);
        view.startAnimation(pulse);
    }
}
