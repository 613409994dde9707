/*
 * The start: launches MainActivity under Robolectric as a phone would, with one stand-in sensor in
 * range, then taps the labels given in -Dtaps (comma-separated), in order, and prints the screen
 * after the launch and after each tap. The sensor is set by -Dsensor.name, .address, .firmware,
 * .type, .battery (millivolts, or "none"), .serial and .dropsLink. See README.md.
 */
package com.software.delsys.firmwareupgradetool.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private int toasts;

    @Test
    public void start() {
        final Activity activity = Phone.launch().get();
        final String battery = System.getProperty("sensor.battery", "3900");
        final SensorStandIn sensor = new SensorStandIn(System.getProperty("sensor.name", "Trigno Avanti 1234"),
                System.getProperty("sensor.address", "00:1A:7D:DA:71:13"),
                System.getProperty("sensor.firmware", "Bootloader v1.0, App v40.36, SD v6"),
                System.getProperty("sensor.type", "14"),
                battery.equals("none") ? null : Integer.valueOf(battery),
                System.getProperty("sensor.serial", "1A2B3C"));
        sensor.dropsLink = Boolean.getBoolean("sensor.dropsLink");
        Phone.run(activity, 1000);
        print(activity, "launch");
        for (String label : System.getProperty("taps", "").split(",")) {
            if (label.isBlank())
                continue;
            final boolean tapped = Phone.tap(activity, label.trim());
            Phone.settle(activity);
            print(activity, "tap \"" + label.trim() + "\"" + (tapped ? "" : " (nothing took it)"));
        }
    }

    private void print(Activity activity, String after) {
        final StringBuilder screen = new StringBuilder("==== after " + after + "\n");
        describe(activity.findViewById(android.R.id.content), screen);
        final Dialog dialog = Phone.dialog();
        if (dialog != null) {
            screen.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), screen);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++)
                screen.append("  item: ").append(list.getItemAtPosition(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), screen);
        } else if (view instanceof TextView || view instanceof ProgressBar) {
            final String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            screen.append(String.format("  %-24s %-40s %s %s%n", name,
                    view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : ((ProgressBar) view).getProgress() + "%",
                    view.isShown() ? "shown" : "hidden", view.isEnabled() ? "enabled" : "disabled"));
        }
    }
}
