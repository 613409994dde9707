/*
 * Drives MainActivity under Robolectric from the user's side: Phone launches it and performs taps,
 * SensorStandIn objects answer its Bluetooth LE reads and DFU writes, and each test checks the
 * screen, toasts, dialogs and the bytes the sensor received. The helpers build on each other:
 * launchWithSensor starts the activity with one sensor in range, selected adds the Select Device
 * tap and the chooser pick, and tap waits through Phone.settle until started services end. Each
 * launch replaces controller and activity.
 */
package com.software.delsys.firmwareupgradetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.software.delsys.firmwareupgradetool.stubs.Phone;
import com.software.delsys.firmwareupgradetool.stubs.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A Device Information firmware revision string. The app shows its App part, 40.36.
     */
    private static final String AT_40_36 = "Bootloader v1.0, App v40.36, SD v6";
    private static final String SENSOR = "Trigno Avanti 1234";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The sensor is built after the launch, because Phone.launch empties SensorStandIn.inRange.
     * Its serial 1A2B3C is read as hex: 0x1A2B3C is 1715004.
     */
    private SensorStandIn launchWithSensor(String firmware, String type, Integer millivolts) {
        controller = Phone.launch();
        activity = controller.get();
        return new SensorStandIn(SENSOR, "00:1A:7D:DA:71:13", firmware, type, millivolts, "1A2B3C");
    }

    /** Select Device tapped, and the sensor picked in the chooser. */
    private SensorStandIn selected(String firmware, String type, Integer millivolts) {
        final SensorStandIn sensor = launchWithSensor(firmware, type, millivolts);
        tap("Select Device");
        tap(SENSOR);
        return sensor;
    }

    /**
     * Fails the test when nothing shown and enabled carries the label, then lets the app run until
     * any started service ends.
     */
    private void tap(String label) {
        assertTrue(label, Phone.tap(activity, label));
        Phone.settle(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private String dialogTitle() {
        return shadowOf((AlertDialog) Phone.dialog()).getTitle().toString();
    }

    /** The app.bin inside a bundled package. */
    private byte[] appBin(int rawId) throws IOException {
        // ZipInputStream.readAllBytes reads only to the end of the current entry, so the bytes
        // returned are app.bin alone.
        try (InputStream raw = activity.getResources().openRawResource(rawId); ZipInputStream zip = new ZipInputStream(raw)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("app.bin"))
                    return zip.readAllBytes();
        }
        throw new AssertionError("no app.bin");
    }

    // Start

    @Test
    public void screenOpensWithUpdateAndDowngradeDisabled() {
        // No sensor is created, so the screen keeps its defaults.
        activity = Phone.launch().get();
        assertEquals(activity.getString(R.string.dfu_default_name), text(R.id.device_name));
        assertFalse(enabled(R.id.action_update));
        assertFalse(enabled(R.id.downgradeButton));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar_file).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneWithoutBleShowsNoBleToast() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The activity is built directly, because Phone.launch would switch Bluetooth LE back on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_ble), ShadowToast.getTextOfLatestToast());
    }

    // Rotation

    @Test
    public void rotationShowsLandscapeToastWithoutRecreating() {
        controller = Phone.launch();
        final MainActivity before = controller.get();
        final Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity unless it handles the change itself, so getting the
        // same instance back shows it handled the rotation.
        controller.configurationChange(landscape);
        assertSame(before, controller.get());
        assertEquals("landscape", ShadowToast.getTextOfLatestToast());
    }

    // Select a sensor

    @Test
    public void selectedSensorIsReadAndItsPackageShown() {
        // 3900 mV goes out as bytes 0x3C, 0x0F and reads as 75.0%. The package shown is the newest
        // for type 14, 40.44, not the sensor's 40.36.
        selected(AT_40_36, "14", 3900);
        assertEquals(SENSOR, text(R.id.device_name));
        assertEquals("40.36", text(R.id.device_version));
        assertEquals("14", text(R.id.device_type));
        assertEquals("75.0%", text(R.id.batteryLevel));
        assertEquals("1715004", text(R.id.device_serial));
        assertEquals("Trigno Avanti", text(R.id.firmware_name));
        assertEquals("40.44", text(R.id.firmware_version));
        assertTrue(enabled(R.id.action_update));
        assertTrue(enabled(R.id.downgradeButton));
        assertTrue(enabled(R.id.action_select_firmware));
        assertFalse(activity.checkDFU());
    }

    @Test
    public void typeWithoutPackageKeepsUpdateDisabled() {
        // No bundled package has type 99.
        selected(AT_40_36, "99", 3900);
        assertEquals("No compatible package found", text(R.id.firmware_name));
        assertFalse(enabled(R.id.action_update));
    }

    @Test
    public void sensorWithoutBatteryServiceShowsNA() {
        // A null reading gives a sensor with no battery service; the package is still matched.
        selected(AT_40_36, "14", null);
        assertEquals("N/A", text(R.id.batteryLevel));
        assertEquals("40.44", text(R.id.firmware_version));
    }

    @Test
    public void batteryLowByteAbove0x7FIsReadUnsigned() {
        // 3800 is 0x0ED8 and is sent low byte first. Read signed, 0xD8 would be -40, giving 3544
        // instead of 3800.
        selected(AT_40_36, "14", 3800);
        assertEquals("67.0%", text(R.id.batteryLevel));
    }

    // Update

    @Test
    public void updateSendsLatestPackageAndEndsInSuccess() throws IOException {
        // The sensor's image must equal the app.bin of the newest type 14 package byte for byte.
        // The "dfu" channel comes from DfuService.onCreate.
        final SensorStandIn sensor = selected(AT_40_36, "14", 3900);
        tap("Update");
        assertEquals("Success!", dialogTitle());
        assertArrayEquals(appBin(R.raw.trigno_update_v040_044_t014), sensor.image.toByteArray());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("dfu"));
    }

    @Test
    public void updateRefusedAtTwentyPercentOrOnLatest() {
        // At 3240 mV the update is refused before any service starts. The second selected()
        // relaunches, so only the sensor on App v40.44 is in range.
        selected(AT_40_36, "14", 3240);
        tap("Update");
        assertEquals("Battery of the sensor is too low to upgrade the firmware!", ShadowToast.getTextOfLatestToast());
        assertFalse(Phone.serviceRunning());

        selected("Bootloader v1.0, App v40.44, SD v6", "14", 3900);
        tap("Update");
        assertEquals("Already the latest firmware", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.dialog());
    }

    @Test
    public void dfuErrorResetsScreenAndShowsItOrRecoveryFailed() {
        selected(AT_40_36, "14", 3900);
        // An ordinary error is shown as a toast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(dfuError(DfuService.ERROR_FILE_NOT_FOUND));
        // LocalBroadcastManager delivers on the main looper, so the looper must run before the
        // toast appears.
        Phone.run(activity, 500);
        assertEquals("DFU process failed. DFU FILE NOT FOUND", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.dialog());
        // What the DFU library broadcasts when the sensor's checksums keep failing.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(dfuError(DfuService.ERROR_CRC_ERROR));
        Phone.run(activity, 500);
        assertEquals("Sensor Recovery Failed", dialogTitle());
        assertFalse(enabled(R.id.action_update));
        assertTrue(enabled(R.id.action_select_device));
    }

    /**
     * Carries the fields of a DFU library error broadcast: the address, the error code and the
     * error type.
     */
    private static Intent dfuError(int error) {
        return new Intent(DfuService.BROADCAST_ERROR)
                .putExtra(DfuService.EXTRA_DEVICE_ADDRESS, "00:1A:7D:DA:71:13")
                .putExtra(DfuService.EXTRA_DATA, error)
                .putExtra(DfuService.EXTRA_ERROR_TYPE, DfuService.ERROR_TYPE_OTHER);
    }

    // Select firmware

    @Test
    public void pickedFirmwareIsShownAndSent() throws IOException {
        final SensorStandIn sensor = selected(AT_40_36, "14", 3900);
        // The picked package replaces the default, so the type 14 sensor receives the type 16
        // image.
        tap("Select Firmware");
        tap("Trigno Quattro (type 16) 40.36");
        assertEquals("Trigno Quattro", text(R.id.firmware_name));
        assertEquals("16", text(R.id.firmware_type));
        assertEquals("40.36", text(R.id.firmware_version));
        tap("Update");
        assertEquals("Success!", dialogTitle());
        assertArrayEquals(appBin(R.raw.trigno_update_v040_036_t016), sensor.image.toByteArray());
    }

    // Downgrade

    @Test
    public void downgradeSendsOlderPackageAfterConfirmation() throws IOException {
        final SensorStandIn sensor = selected(AT_40_36, "14", 3900);
        tap("Downgrade");
        tap("Firmware 40.24");
        assertEquals("Downgrade Firmware Details", text(R.id.heading2));
        assertEquals(activity.getColor(R.color.red), ((ColorDrawable) activity.findViewById(R.id.heading2).getBackground()).getColor());
        assertEquals("Downgrade", text(R.id.action_update));
        // The update button now also reads Downgrade, so it is clicked by id rather than by label.
        activity.findViewById(R.id.action_update).performClick();
        assertEquals("Downgrade Sensor?", dialogTitle());
        tap(activity.getString(android.R.string.yes));
        assertEquals("Success!", dialogTitle());
        assertArrayEquals(appBin(R.raw.trigno_update_v040_024_t014), sensor.image.toByteArray());
    }

    @Test
    public void downgradeRefusedOnOldest() {
        // The sensor already runs 40.24, the version picked, so the app refuses and shows no
        // confirmation.
        selected("Bootloader v1.0, App v40.24, SD v6", "14", 3900);
        tap("Downgrade");
        tap("Firmware 40.24");
        activity.findViewById(R.id.action_update).performClick();
        assertEquals("Cannot Downgrade further!", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.dialog());
    }

    // Cancel an update

    /** Update tapped, and pressed again while the transfer runs: the cancel dialog shows. */
    private SensorStandIn updatePausedForCancel() {
        // Phone.tap is used without settling, so the update is still running when the button is
        // pressed again.
        final SensorStandIn sensor = selected(AT_40_36, "14", 3900);
        assertTrue(Phone.tap(activity, "Update"));
        Phone.run(activity, 300);
        activity.findViewById(R.id.action_update).performClick();
        Phone.run(activity, 3000);
        assertEquals(activity.getString(R.string.cancel_upload_title), dialogTitle());
        // Nothing has reached the sensor while the dialog is up.
        assertEquals(0, sensor.image.size());
        return sensor;
    }

    @Test
    public void confirmedCancelAbortsTheTransfer() {
        final SensorStandIn sensor = updatePausedForCancel();
        tap(activity.getString(android.R.string.yes));
        assertEquals(activity.getString(R.string.dfu_aborted), ShadowToast.getTextOfLatestToast());
        assertFalse(enabled(R.id.action_update));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar_file).getVisibility());
        assertEquals(0, sensor.image.size());
        assertFalse(Phone.serviceRunning());
    }

    @Test
    public void declinedCancelResumesTheTransfer() {
        final SensorStandIn sensor = updatePausedForCancel();
        tap(activity.getString(android.R.string.no));
        assertEquals("Success!", dialogTitle());
        // 3000 bytes is the whole image of the type 14 package.
        assertEquals(3000, sensor.image.size());
    }

    // Recovery

    @Test
    public void lostLinkRecoversThroughBootloader() throws IOException {
        // With dropsLink set, the sensor restarts at its first image packet. It comes back as
        // "Btldr" plus its name, one address higher, and takes the old sensor's place in inRange.
        selected(AT_40_36, "14", 3900).dropsLink = true;
        tap("Update");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_turn_off_sensor)));
        final SensorStandIn bootloader = SensorStandIn.inRange.get(0);
        // The app's next address must follow the sensor's rule: 00:1A:7D:DA:71:13 plus one is
        // 00:1A:7D:DA:71:14.
        assertEquals(activity.GetNewMac("00:1A:7D:DA:71:13"), bootloader.address);
        tap("Btldr " + SENSOR);
        assertEquals("Btldr " + SENSOR, text(R.id.device_name));
        tap("Update");
        assertEquals("Success!", dialogTitle());
        assertArrayEquals(appBin(R.raw.trigno_update_v040_044_t014), bootloader.image.toByteArray());
    }

    @Test
    public void reUploadSendsToTheNextAddress() {
        selected(AT_40_36, "14", 3900).dropsLink = true;
        tap("Update");
        // The dialog left up after the dropped link is closed, then ReUpload sends to the next
        // address without a device being picked.
        Phone.dialog().dismiss();
        activity.ReUpload();
        Phone.settle(activity);
        assertEquals("Success!", dialogTitle());
        assertEquals(3000, SensorStandIn.inRange.get(0).image.size());
    }

    @Test
    public void nextMacCarriesIntoHigherBytes() {
        activity = Phone.launch().get();
        // The address counts as one number, so adding one to DD:FF:FF carries through both FF
        // bytes.
        assertEquals("AA:BB:CC:DE:00:00", activity.GetNewMac("AA:BB:CC:DD:FF:FF"));
    }

    // Update: a result that comes while the app is paused

    @Test
    public void successWhilePausedShowsOnResume() {
        selected(AT_40_36, "14", 3900);
        assertTrue(Phone.tap(activity, "Update"));
        Phone.run(activity, 300);
        // The pause comes mid-transfer, and settle lets the service finish while the activity is
        // paused.
        controller.pause();
        Phone.settle(activity);
        assertNull(Phone.dialog());
        controller.resume();
        Phone.run(activity, 500);
        assertEquals("Success!", dialogTitle());
    }
}
