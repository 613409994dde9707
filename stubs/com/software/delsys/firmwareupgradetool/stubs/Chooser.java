/*
 * Stand-in for the system's companion-device chooser: Robolectric only records the app's
 * association request. This lists the stand-in sensors in range whose name the request's pattern
 * finds, and hands the one picked back to the activity as the chooser does.
 */
package com.software.delsys.firmwareupgradetool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceFilter;
import android.content.Intent;

import org.robolectric.shadows.ShadowCompanionDeviceManager;

import java.util.ArrayList;
import java.util.List;

public class Chooser {
    private static CompanionDeviceManager.Callback answered;

    /** Answers the app's latest association request, once. */
    static void answer(Activity activity) {
        final ShadowCompanionDeviceManager manager = shadowOf(activity.getSystemService(CompanionDeviceManager.class));
        final CompanionDeviceManager.Callback callback = manager.getLastAssociationCallback();
        if (callback == null || callback == answered)
            return;
        answered = callback;
        final List<SensorStandIn> found = new ArrayList<>();
        // Only each filter's name pattern is checked here. The system chooser also applies a
        // BluetoothDeviceFilter's address and service UUID filters.
        for (DeviceFilter<?> filter : manager.getLastAssociationRequest().getDeviceFilters())
            for (SensorStandIn sensor : SensorStandIn.inRange)
                if (((BluetoothDeviceFilter) filter).getNamePattern().matcher(sensor.name).find())
                    found.add(sensor);
        if (found.isEmpty()) {
            callback.onFailure("No device found");
            return;
        }
        callback.onDeviceFound(PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        final int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        final String[] names = new String[found.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = found.get(i).name;
        new AlertDialog.Builder(activity)
                .setTitle("Choose a device")
                .setItems(names, (dialog, which) -> {
                    final Intent result = new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE,
                            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found.get(which).address));
                    shadowOf(activity).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_OK, result);
                })
                .show();
    }
}
