/*
 * Applies DHCP client settings delivered in an intent's "OptionValue" bundle, then asks the active
 * connection to renew its DHCP lease. Each bundle key is looked up in a fixed key table. State
 * keys add or remove a DHCP option code from an in-memory list, which is written back to
 * "persist.service.dhcp.enabledopt" as a comma-joined string. Value keys write host name, user
 * class or vendor id properties directly. The restart broadcast is sent on every intent, even when
 * no bundle was supplied.
 */
package com.symbol.dhcpoption;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DhcpOptionService extends IntentService {
    /**
     * Set only as a side effect of isActiveNetwork(); -1 means no connected network.
     */
    private int mConnectedNetworkType = -1;
    private MxAddonServiceManager mMxAddonMgr = null;

    /**
     * A key's position in this array is the switch case that handles it, so reordering or
     * inserting entries changes which branch a key reaches.
     */
    private String[] dhcpValues = { "HostNameState", "HostNameValue","UserClassState", "UserClassValue", "BroadcastAddrState", "NtpServerState",
            "TftpServerNameState", "BootFileState", "DomainSearchState", "TftpServerAddrState", "VendorClassIdState","VendorClassIdValue",
            "VendorEncapsulatedState", "VendorSpecific1State", "VendorSpecific2State"};

    /**
     * indexOf returns -1 for a key not in the table, which falls to the default branch.
     */
    private List mDhcpValueList = Arrays.asList(dhcpValues);
    private List mEnabledOptList;
    /**
     * Read once, when the service object is built, so the list starts from the property value at
     * that moment.
     */
    private String mEnabledOptions = SystemProperties.get("persist.service.dhcp.enabledopt", null);

    public DhcpOptionService() {
        super("DhcpOptionService");
        // Splits the stored string into option codes, e.g. "12,77" gives ["12","77"]; a missing or
        // empty property gives an empty list. It is wrapped in an ArrayList because the list from
        // Arrays.asList cannot grow or shrink, and updateOptionsState needs both.
        if(mEnabledOptions != null && !mEnabledOptions.equals(""))
            mEnabledOptList = new ArrayList(Arrays.asList(mEnabledOptions.split(",")));
        else
            mEnabledOptList = new ArrayList();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundleValue = intent.getBundleExtra("OptionValue");
        // Fetched before the loop because the value branches and saveEnabledOptList write through
        // it.
        mMxAddonMgr = (MxAddonServiceManager)getSystemService("mxaddonservice");

        if(bundleValue != null) {
            Set<String> keySet = bundleValue.keySet();
            for (String key : keySet) {
                switch(mDhcpValueList.indexOf(key)) {

                case 0:
                    updateOptionsState("12",bundleValue.getString(key));
                    break;
                case 1:
                    String hostname = bundleValue.getString(key);
                    // A value is written only if it is non-empty, differs from the current value
                    // and is at most 90 characters; an unchanged value causes no write.
                    if( hostname != null && !hostname.equals("") &&
                        !hostname.equals(SystemProperties.get("net.hostname")) && hostname.length()< 91) {
                        mMxAddonMgr.setSystemProperty("net.hostname", hostname);
                        mMxAddonMgr.setSystemProperty("persist.service.dhcp.hostname", hostname);
                        Settings.Secure.putString(this.getContentResolver(), "host_name",hostname);
                    }
                    break;
                case 2:
                    updateOptionsState("77",bundleValue.getString(key));
                    break;
                case 3:
                    String userclass = bundleValue.getString(key);
                    if(userclass != null && !userclass.equals("") &&
                        !userclass.equals(SystemProperties.get("persist.service.setuserclass")) && userclass.length()< 91)
                        mMxAddonMgr.setSystemProperty("persist.service.setuserclass", userclass);
                    break;
                case 4:
                    updateOptionsState("28",bundleValue.getString(key));
                    break;
                case 5:
                    updateOptionsState("42",bundleValue.getString(key));
                    break;
                case 6:
                    updateOptionsState("66",bundleValue.getString(key));
                    break;              
                case 7:
                    updateOptionsState("67",bundleValue.getString(key));
                    break;
                case 8:
                    updateOptionsState("119",bundleValue.getString(key));
                    break;
                case 9:
                    updateOptionsState("150",bundleValue.getString(key));
                    break;
                case 10:
                    updateOptionsState("60",bundleValue.getString(key));
                    break;
                case 11:
                    String vendorIdValue = bundleValue.getString(key);
                    if(vendorIdValue != null && !vendorIdValue.equals("") &&
                        !vendorIdValue.equals(SystemProperties.get("persist.service.dhcp.vendorid")) && vendorIdValue.length()< 91)
                        mMxAddonMgr.setSystemProperty("persist.service.dhcp.vendorid", vendorIdValue);
                    break;
                case 12:
                    updateOptionsState("43",bundleValue.getString(key));
                    break;
                case 13:
                    updateOptionsState("186",bundleValue.getString(key));
                    break;
                case 14:
                    updateOptionsState("188",bundleValue.getString(key));
                    break;                                                          
                // An unknown key is logged and skipped, and the other keys are still processed.
                default:
                    Log.i("DHCPOptionService", "Dhcp config paramater not found");
                    break;
                }
            }
            // The whole list is rewritten even when only value keys were present, since state
            // changes are buffered in mEnabledOptList until this point.
            saveEnabledOptList();
        }

        // Runs even without a bundle, so an empty intent only triggers a DHCP restart.
        restartDhcp();
    }

    /**
     * Reports whether the active network is connected and records its type in
     * mConnectedNetworkType, which restartDhcp reads right after this call.
     */
    private boolean isActiveNetwork() {
        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkActive;
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info != null && info.isConnected()) {
            isNetworkActive = true;
            mConnectedNetworkType = info.getType();
        } else {
            isNetworkActive = false;
            mConnectedNetworkType = -1;
        }

        return isNetworkActive;
    }

    /**
     * "1" adds the code if absent and "2" removes it if present; any other state leaves the list
     * unchanged. The contains checks keep codes unique, so repeating a request has no further
     * effect.
     */
    private void updateOptionsState(String optionCode, String optionState) {
        if(!mEnabledOptList.contains(optionCode) && optionState.equals("1"))
            mEnabledOptList.add(optionCode);
        else if(mEnabledOptList.contains(optionCode) && optionState.equals("2"))
            mEnabledOptList.remove(optionCode);
    }


    /**
     * Joins codes with commas and no trailing separator, e.g. ["12","77","28"] gives "12,77,28";
     * an empty list writes an empty string.
     */
    private void saveEnabledOptList() {
        String updatedOptions = "";
        for(int i=0; i<mEnabledOptList.size();i++) {
            if(i == 0)
            updatedOptions += mEnabledOptList.get(i).toString();
            else
                updatedOptions +="," +mEnabledOptList.get(i).toString();
        }

        mMxAddonMgr.setSystemProperty("persist.service.dhcp.enabledopt",updatedOptions);
    }


    /**
     * Sends nothing when no network is connected.
     */
    private void restartDhcp() {
        if(isActiveNetwork()) {
            Log.i("DHCPOptionService", "--DHCP_RESTART--");
            // Only Wi-Fi and Ethernet get a restart broadcast; other connection types are ignored.
            if(mConnectedNetworkType == ConnectivityManager.TYPE_WIFI) {
                Intent intentWifi = new Intent("com.symbol.intent.WIFI_RESTART_DHCP");
                sendBroadcastAsUser(intentWifi, UserHandle.ALL);
            } else if(mConnectedNetworkType == ConnectivityManager.TYPE_ETHERNET) {
                Intent intentEthernet = new Intent("com.symbol.intent.ETH_RESTART_DHCP");
                sendBroadcastAsUser(intentEthernet, UserHandle.ALL);
            }

        }
    }
}
