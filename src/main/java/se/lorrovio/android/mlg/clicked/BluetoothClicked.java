/*
 * Toggles the Bluetooth radio each time the broadcast arrives, then sets BluetoothWidget.highlight
 * and passes 8 to WidgetRefresher.refreshWidget so the widget redraws.
 */
package se.lorrovio.android.mlg.clicked;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.BluetoothWidget;

public class BluetoothClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth; the toggle is then
        // skipped, but the widget is still highlighted and refreshed.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                bluetoothAdapter.enable();
            }
        }

        // Refresh widget
        BluetoothWidget.highlight = true;
        WidgetRefresher.refreshWidget(context, 8);
    }
}
