/*
 * Stand-in for the host: Android on a phone with Bluetooth LE on. It starts MainActivity under
 * Robolectric, runs the services that the app starts (Robolectric only records them) on their own
 * threads and lists them as running until they end, lets the chooser answer, and takes taps.
 */
package com.software.delsys.firmwareupgradetool.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.software.delsys.firmwareupgradetool.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Phone {
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    public static ActivityController<MainActivity> launch() {
        SensorStandIn.inRange.clear();
        running.clear();
        final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Every launch turns Bluetooth LE, companion setup and the adapter on, so this stub never
        // plays a phone without them.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the app run for this long, in step with the real time that the DFU library waits for. */
    public static void run(Activity activity, long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Chooser.answer(activity);
            runServices(activity);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run for a second, and on while a service runs (a minute at most), then a second more. */
    public static void settle(Activity activity) {
        run(activity, 1000);
        for (int i = 0; i < 600 && !running.isEmpty(); i++)
            run(activity, 100);
        run(activity, 1000);
    }

    public static boolean serviceRunning() {
        return !running.isEmpty();
    }

    private static void runServices(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            try {
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // An IntentService handles the intent on its own thread.
                running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
            final ServiceController<? extends Service> service = it.next();
            // Only a service that stops itself leaves the list here; on Android a stopService call
            // from outside ends it too.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
        final List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ServiceController<? extends Service> service : running) {
            final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(activity, service.get().getClass());
            infos.add(info);
        }
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(infos);
    }

    /** The dialog that is up, if any. */
    public static Dialog dialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        return null;
    }

    /**
     * Taps the button or list item with this label: in the dialog that is up, else on the screen.
     * What is disabled or not shown takes no tap.
     */
    public static boolean tap(Activity activity, String label) {
        final Dialog dialog = dialog();
        return tap((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), label);
    }

    private static boolean tap(View view, String label) {
        if (!view.isShown())
            return false;
        if (view instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                if (label.equals(String.valueOf(list.getItemAtPosition(i))))
                    return list.performItemClick(null, i, list.getItemIdAtPosition(i));
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            return view.isEnabled() && view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), label))
                    return true;
        return false;
    }
}
