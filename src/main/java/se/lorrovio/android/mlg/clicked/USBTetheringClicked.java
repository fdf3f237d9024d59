/*
 * Toggles USB tethering through ConnectivityManager methods found by reflection. A click first
 * checks whether getTetheredIfaces exists and, if it does not, opens the wireless settings.
 * Otherwise it checks whether a USB interface is tethered. Only when the static tetherEnabled flag
 * is set does it mark the widget pending and call tether or untether on the first USB interface.
 * The widget is refreshed at the end unless a reflective call fails and returns early.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.USBTetheringWidget;

public class USBTetheringClicked extends BroadcastReceiver {
    
    /**
     * Overwritten by the tethered check before it is read, so its starting value never decides the
     * branch.
     */
    private boolean tetheredActive = true;
    private boolean tetherPending = false;
    /**
     * Stays true if the class declares no methods at all, so an empty method list sends the user
     * to the settings screen.
     */
    private boolean tetherApiMissing = true;
    /**
     * Static, so one call to enableTethering or disableTethering affects every instance in the
     * process. Because it starts false, clicks only read state and refresh the widget until
     * tethering is enabled.
     */
    private static boolean tetherEnabled = false;

    // Allows clicks to tether or untether
    public static void enableTethering() {
        tetherEnabled = true;
    }

    // Stops clicks from tethering or untethering
    public static void disableTethering() {
        tetherEnabled = false;
    }

    // The first USB interface of a list, named "usb..." as the widget counts them, or null
    private static String usbIface(String[] ifaces) {
        // Matches a case-insensitive "usb" prefix: "usb0" and "USB1" match, while "wlan0" and
        // "rndis0" do not. The array must not be null, and an empty one gives null.
        for (int i = 0; i < ifaces.length; i++) {
            if (ifaces[i].regionMatches(true, 0, "usb", 0, 3)) {
                return ifaces[i];
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Get connectivity manager
        ConnectivityManager conn =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Get all methods
        Method[] methods = conn.getClass().getDeclaredMethods();

        // Check if enough API
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals("getTetheredIfaces")) {
                tetherApiMissing = false;
                break;
            } else {
                tetherApiMissing = true;
            }
        }

        // Open the wireless settings if the API is missing
        if (tetherApiMissing){

            // Get wireless settings
            Intent tetherIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            tetherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tetherIntent);
        
        } else {
            
            // Check if tethered
            String[] available = null;
            for (int i = 0; i < methods.length; i++) {

                Method method = methods[i];

                if (method.getName().equals("getTetheredIfaces")) {

                    try {
                        // Invokes the first method of that name with no arguments; an overload
                        // that needs arguments throws IllegalArgumentException and returns before
                        // the widget refresh.
                        available = (String[])method.invoke(conn);

                        // Only a tethered USB interface counts; a Wi-Fi or Bluetooth tether does not
                        if (usbIface(available) != null) {
                            tetheredActive = true;
                        } else {
                            tetheredActive = false;
                        }

                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                        return;
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                        return;
                    } catch (InvocationTargetException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    break;
                }
            }
        
            // Not tethered yet
            if (tetheredActive == false){

                // Get tetherable interfaces
                for (int i = 0; i < methods.length; i++) {

                    Method method = methods[i];

                    if (method.getName().equals("getTetherableIfaces")) {

                        try {
                            // The tetherable list replaces the tethered one, so the tether call
                            // below picks the first tetherable USB interface.
                            available = (String[])method.invoke(conn);

                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        break;
                    }
                }
            
                if (tetherEnabled == true){

                    //Retrieve and run the tether method
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];
                        if (method.getName().equals("tether")) {
                            try {

                                // Set tether pending
                                USBTetheringWidget.setState(0);

                                // Try to enable USB tethering
                                if (usbIface(available) != null) {
                                    method.invoke(conn, usbIface(available));
                                }

                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (InvocationTargetException e1) {
                                e1.printStackTrace();
                                return;
                            }
                            break;
                        }
                    }
                }

            } else if (tetheredActive == true) {
            
                // Get tethered interfaces
                for (int i = 0; i < methods.length; i++) {

                    Method method = methods[i];

                    if (method.getName().equals("getTetheredIfaces")) {

                        try {
                            // Reads the tethered list again just before untethering, so untether
                            // gets the first USB interface tethered at this moment.
                            available = (String[])method.invoke(conn);

                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                            return;
                        } catch (InvocationTargetException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        break;
                    }
                }
            
                if (tetherEnabled == true){

                    //Retrieve and run the untether method
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];
                        if (method.getName().equals("untether")) {
                            try {

                                // Set untether pending
                                USBTetheringWidget.setState(1);

                                // Try to disable USB tethering
                                if (usbIface(available) != null) {
                                    method.invoke(conn, usbIface(available));
                                }

                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (InvocationTargetException e1) {
                                e1.printStackTrace();
                                return;
                            }
                            break;
                        }
                    }
                }
            }
        }
        
        // Refresh widget
        USBTetheringWidget.enabled = true;
        WidgetRefresher.refreshWidget(context, 19);
    }
}
