/*
 * Checks, through the shared host and start helpers, how DhcpOptionService turns the KEY=VALUE
 * pairs of one start intent into system properties, a secure setting and DHCP restart broadcasts.
 * Each test first sets up the application and its active network, then sends intents one by one
 * and reads the results back. Every start builds a new service object, so only the properties and
 * settings carry state from one intent to the next.
 */
package com.symbol.dhcpoption;

import static com.symbol.dhcpoption.StartDhcpOptionService.host;
import static com.symbol.dhcpoption.StartDhcpOptionService.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DhcpOptionServiceTest {
    @Test
    public void optionStatesAddAndRemoveCodesFromTheListHeldAtCreation() {
        host("wifi");
        SystemProperties.set("persist.service.dhcp.enabledopt", "12,42");
        // The assertion expects 12 to leave the list, 67 to join it and the 42 already there to
        // stay. State 3 and the unknown NoSuchState key must change nothing for the list to come
        // out as 42,67.
        start("HostNameState=2,NtpServerState=1,BootFileState=1,TftpServerAddrState=3,NoSuchState=1");
        assertEquals("42,67", SystemProperties.get("persist.service.dhcp.enabledopt"));
    }

    @Test
    public void hostNameValueSetsHostNameUnlessEmptyTooLongOrUnchanged() {
        Application app = host("wifi");
        start("HostNameValue=dev01");
        assertEquals("dev01", SystemProperties.get("net.hostname"));
        assertEquals("dev01", SystemProperties.get("persist.service.dhcp.hostname"));
        assertEquals("dev01", Settings.Secure.getString(app.getContentResolver(), "host_name"));
        // Neither an empty value nor one of 91 characters may change anything, which the
        // net.hostname check below confirms.
        start("HostNameValue=");
        start("HostNameValue=" + "x".repeat(91));
        assertEquals("dev01", SystemProperties.get("net.hostname"));
        // The persisted copy is now blank, but net.hostname and host_name still hold dev01.
        // Sending dev01 again must write nothing, so the unchanged check does not go by this
        // property.
        SystemProperties.set("persist.service.dhcp.hostname", "");
        start("HostNameValue=dev01");
        assertEquals("", SystemProperties.get("persist.service.dhcp.hostname"));
    }

    @Test
    public void userClassValueSetsUserClass() {
        host("wifi");
        start("UserClassValue=scanners");
        assertEquals("scanners", SystemProperties.get("persist.service.setuserclass"));
    }

    @Test
    public void vendorClassIdValueSetsVendorId() {
        host("wifi");
        start("VendorClassIdValue=vendor7");
        assertEquals("vendor7", SystemProperties.get("persist.service.dhcp.vendorid"));
    }

    @Test
    public void restartsDhcpOnTheConnectedNetworkAfterEveryIntent() {
        Application app = host("wifi");
        start("");
        host("ethernet");
        // Options in the intent don't stop the restart, and ethernet gives its own action.
        start("NtpServerState=1");
        // With no active network, this intent, like the disconnected Wi-Fi one below, must send no
        // restart broadcast.
        host(null);
        start("");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        start("");
        // The expected list has one action for each start made on a connected network, in order,
        // and none for the last two.
        List<String> actions = shadowOf(app).getBroadcastIntentsForUser(UserHandle.ALL).stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertEquals(Arrays.asList("com.symbol.intent.WIFI_RESTART_DHCP", "com.symbol.intent.ETH_RESTART_DHCP"), actions);
    }
}
