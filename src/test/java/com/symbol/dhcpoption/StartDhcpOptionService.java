/*
 * Sets up Robolectric in place of the device platform and drives DhcpOptionService the way a start
 * intent would, for DhcpOptionServiceTest and for a command-line run. host registers the
 * mxaddonservice system service and picks the active network. start packs the options into one
 * intent, runs a new service through create and startCommand, then drains every looper. The test
 * method chains these from JVM system properties and prints what the service left behind.
 */
package com.symbol.dhcpoption;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts DhcpOptionService the way the device does, with Robolectric as the host:
 * mvn -q test -Dtest=StartDhcpOptionService -Dnetwork=wifi -Doptions='HostNameValue=dev01,NtpServerState=1;NtpServerState=2'
 */
@RunWith(RobolectricTestRunner.class)
public class StartDhcpOptionService {
    /**
     * These are the properties printed after a command-line run, the same names the tests assert
     * on.
     */
    static final String[] PROPERTIES = { "persist.service.dhcp.enabledopt", "net.hostname",
            "persist.service.dhcp.hostname", "persist.service.setuserclass", "persist.service.dhcp.vendorid" };

    /** The platform's part: the "mxaddonservice" system service, and network ("wifi", "ethernet" or none) as the active one. */
    static Application host(String network) {
        // The same Application comes back for the whole test, so each host call re-registers the
        // service on it and replaces its active network.
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("mxaddonservice", new MxAddonServiceManager());
        // Any other name, including null when -Dnetwork is not given, gives -1.
        int type = "wifi".equals(network) ? ConnectivityManager.TYPE_WIFI
                : "ethernet".equals(network) ? ConnectivityManager.TYPE_ETHERNET : -1;
        // For -1 the active network is cleared, so getActiveNetworkInfo returns null; otherwise it
        // is a connected, available network of that type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
        return app;
    }

    /** Sends one intent, with options (KEY=VALUE pairs joined by ',') as its "OptionValue" extra unless empty. */
    static void start(String options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DhcpOptionService.class);
        // An empty string sends no OptionValue extra at all, rather than an empty bundle.
        if (!options.isEmpty()) {
            Bundle bundle = new Bundle();
            for (String pair : options.split(",")) {
                // Limit 2 keeps any further '=' inside the value, and a pair without '=' maps its
                // key to "". Values can't hold ',' because pairs are split on it first.
                String[] keyValue = pair.split("=", 2);
                bundle.putString(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            intent.putExtra("OptionValue", bundle);
        }
        // startCommand gets flags 0 and start id 1.
        Robolectric.buildService(DhcpOptionService.class, intent).create().startCommand(0, 1);
        // Idling every looper runs the work the service posted, so its results are in place when
        // start returns.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    @Test
    public void start() {
        Application app = host(System.getProperty("network"));
        // Without -Doptions the default splits to one empty string, so one intent without extras
        // is still sent; ';' separates intents.
        for (String options : System.getProperty("options", "").split(";")) {
            start(options);
        }
        for (String name : PROPERTIES) {
            System.out.println(name + "=" + SystemProperties.get(name));
        }
        System.out.println("host_name=" + Settings.Secure.getString(app.getContentResolver(), "host_name"));
        // Prints the action of each broadcast sent during the run, in order.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast=" + broadcast.getAction());
        }
    }
}
