/*
 * Toggles the Wi-Fi access point through WifiManager methods reached by reflection. It first
 * checks that getWifiApState is declared, then reads the current state. When that state is plainly
 * on or off, it loads the saved hotspot configuration, renames it, and calls setWifiApEnabled with
 * the opposite value, switching ordinary Wi-Fi the other way. Without the method it opens the
 * wireless settings. The widget indicator is set and refreshed on every path.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.WifiHotspotWidget;

public class WifiHotspotClicked extends BroadcastReceiver {

    private boolean enableAp = true;
    /**
     * Starts true, so if reading the state fails, the access point is left untouched.
     */
    private boolean apStateUnknown = true;
    private static boolean hotspotFlag = true;
    private boolean apApiMissing = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            // Get methods
            Method[] methods = wifi.getClass().getDeclaredMethods();

            // Check if enough API
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if (method.getName().equals("getWifiApState")) {
                    apApiMissing = false;
                    break;
                } else {
                    apApiMissing = true;
                }
            }
            
        // Continue if we have enough API
        if(!apApiMissing) {
 
                // Is an AP active?
                try {
                    // getMethod finds public methods including inherited ones, unlike the
                    // declared-method scan above.
                    Method method = wifi.getClass().getMethod("getWifiApState");
                    // Newer platforms add 10 to the codes (11 disabled, 13 enabled)
                    int apstate = (Integer)method.invoke(wifi) % 10;
                    if (apstate == 1) {

                        apStateUnknown = false;
                        // A disabled access point is to be enabled, and an enabled one disabled.
                        enableAp = true;
                    }
                    else if (apstate == 3) {

                        apStateUnknown = false;
                        enableAp = false;
                    } else {
                        
                        apStateUnknown = true;
                    }
                } catch (Exception e) {
                    Log.e("WiFiHotspotActivity", "", e);
                }

                // Continue if the AP state is known
                if (apStateUnknown == false){
                    
                    // Create the hotspot settings from the system's saved hotspot, which keeps the
                    // security and key the user set for it; with none saved, null takes the
                    // system's default
                    WifiConfiguration config = null;
                    try {
                        config = (WifiConfiguration)wifi.getClass().getMethod("getWifiApConfiguration").invoke(wifi);
                    } catch (Exception e) {
                        Log.e("WiFiHotspotActivity", "", e);
                    }
                    if (config != null) {
                        // The name and the OPEN bit are changed only when a saved configuration
                        // came back; BitSet.set adds that bit and leaves the others as they were.
                        config.SSID = "MakeLookGood Wifi";

                        // OPEN system authentication, which WPA2 also uses
                        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    }
                    
                    // Turn on access point
                    try {

                        // When stopping, the access point is switched off before Wi-Fi is switched
                        // back on.
                        if (enableAp == false){

                            Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                            method.invoke(wifi, config, enableAp);

                            // Start wifi
                            wifi.setWifiEnabled(true);

                        } else if (enableAp == true){

                            Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

                            // Stop wifi, once the call that starts the access point is there
                            wifi.setWifiEnabled(false);

                            // An exception from either setWifiApEnabled or setWifiEnabled is only
                            // logged, so a failed toggle still refreshes the widget.
                            method.invoke(wifi, config, enableAp);
                        }
                
                    } catch (Exception e) {
                        Log.e("WiFiHotspotActivity", "", e);
                    }
                }
                
            } else {
                
                Intent hotspotIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                hotspotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(hotspotIntent);
            }
        
        // Refresh widget
        WifiHotspotWidget.showIndicator = true;
        WidgetRefresher.refreshWidget(context, 20);
    }
}
