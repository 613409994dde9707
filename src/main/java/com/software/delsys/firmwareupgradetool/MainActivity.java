/*
 * Drives a firmware update of a Bluetooth LE sensor through the Nordic DFU library. The user picks
 * a device in a companion-device chooser and the activity opens a GATT client. A background thread
 * then reads battery, firmware version, hardware type and serial one at a time, and
 * onCharacteristicRead hands each value to the UI thread. The hardware type selects a bundled zip
 * package: the newest one, or in downgrade mode an older one chosen in a dialog. The update button
 * passes that package to DfuService, and mDfuProgressListener mirrors the service's progress,
 * keeping completion or errors that arrive while paused for onResume. After a disconnect during
 * DFU the activity looks for a bootloader-named device and can restart the upload on it.
 */
package com.software.delsys.firmwareupgradetool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.software.delsys.firmwareupgradetool.ui.DowngradeDialogFragment;
import com.software.delsys.firmwareupgradetool.widget.FirmwareInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, FirmwareFragment.OnFirmwareSelectedListener, UploadCancelFragment.CancelFragmentListener, DowngradeDialogFragment.OnDowngradeFirmwareSelected {

    public static final String EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE";
    private static final String EXTRA_URI = "uri";

    /**
     * checkDFU uses this to look up the buttonless DFU service on the connected GATT client.
     */
    protected static final UUID DEFAULT_EXPERIMENTAL_BUTTONLESS_DFU_SERVICE_UUID = new UUID(0x8E400001F3154F60L, 0x9FB8838830DAEA50L);
    /**
     * Holds the same value as the service UUID above; checkDFU uses it for the characteristic
     * lookup inside that service.
     */
    protected static final UUID DEFAULT_EXPERIMENTAL_BUTTONLESS_DFU_UUID = new UUID(0x8E400001F3154F60L, 0x9FB8838830DAEA50L);

    protected static final int STATE_CONNECTING = -1;
    protected static final int STATE_CONNECTED = -2;
    protected static final int STATE_CONNECTED_AND_READY = -3;
    protected static final int STATE_DISCONNECTED = 0;

    protected static final int STATE_CLOSED = -5;
    protected static final int STATE_DISCONNECTING = -4;

    protected int mConnectionState;

    /**
     * Static, and reassigned by isBLEEnabled each time that runs; both chooser methods call
     * associate on it, so isBLEEnabled must have run first.
     */
    public static CompanionDeviceManager deviceManager;
    /**
     * Set only through UpdateDowngradeUI. It switches the version checks in onUpdateClicked and
     * the package lookup done after the hardware read.
     */
    private boolean inDowngradeMode;
    private static final String TAG = "MainActivity";

    private Button mDeviceButton;
    private Button mFirmwareButton;
    private Button mUpdateButton;
    private Button mDowngradeButton;

    private TextView mDeviceNameView;
    private TextView mDeviceTypeView;
    private TextView mDeviceVersionView;

    private TextView mFirmwareTypeView;
    private TextView mFirmwareNameView;
    private TextView mFirmwareVersionView;

    private TextView mDeviceSerial;

    private TextView mBatteryLevel;
    private ProgressBar mProgressBar;
    private TextView mTextPercentage;
    private TextView mTextUploading;
    private TextView mDeviceHeading;
    private TextView mAvailableFirmwareHeading;
    private TextView mUpdateHeading;
    private Uri mFileStreamUri;
    private String mFilePath;
    private Uri mInitFileStreamUri;
    private String mInitFilePath;
    private Integer mScope;
    private int mFileTypeTmp;
    private int mFileType;

    private BluetoothDevice mSelectedDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mResumed;
    /**
     * Set by the DFU listener while the activity is paused; onResume shows these and then clears
     * them.
     */
    private boolean mDfuCompleted;
    private String mDfuError;
    private boolean mStatusOk;

    private static final int SELECT_FILE_REQ = 1;
    private static final int SELECT_INIT_FILE_REQ = 2;
    private static final int PERMISSION_REQ = 25;
    private static final int ENABLE_BT_REQ = 0;

	/**
	 * Short ids are widened by convertFromInteger into full 128-bit UUIDs; doRead looks
	 * characteristics up by these fields and onCharacteristicRead compares against them.
	 */
	final private UUID _DeviceInfoUUID = convertFromInteger(0x180A);
    final private UUID _FirmwareUUID = convertFromInteger(0x2A26);
    final private UUID _SerialUUID = convertFromInteger(0x2A25);
    final private UUID _ManufactureUUID = convertFromInteger(0x2A29);
    final private UUID _HardwareUUID = convertFromInteger(0x2A27);
    /**
     * Custom 128-bit battery service and characteristic; if the service is absent, doRead falls
     * back to a level of 100.
     */
    final private UUID _BatteryService = UUID.fromString("13e1de00-662d-4219-be0c-7b1b71c12082");
    final private UUID _BatteryCharacteristic = UUID.fromString("13e1de0c-662d-4219-be0c-7b1b71c12082");
    /**
     * Compared with CurrentFirmwareVersion by exact string equality, so the parsed text must have
     * exactly this form, with no prefix or padding.
     */
    private final String LatestFirmwareVersion = "40.44";
    /**
     * Lowest downgrade target; getRawFileName also uses it to choose the 40.24 package over the
     * 40.36 one.
     */
    private final String OldestFirmwareVersion = "40.24";

    /**
     * Filled by the firmware characteristic read; while it is still empty, CurrentIsLatest and
     * CurrentisOldest both return false.
     */
    private String CurrentFirmwareVersion="";
    /**
     * Derived from the selected device name; a bootloader device skips the already-latest and
     * cannot-downgrade-further checks in onUpdateClicked.
     */
    private boolean IsDeviceBtldr =false;
    /**
     * Set when onBootloaderFound starts an upload by itself, and cleared by onTransferCompleted;
     * while true, the package lookups leave the update button disabled.
     */
    private boolean DisableUpdateButton=false;
    BluetoothGatt _Gatt;
    List<BluetoothGattService> _ServiceList;
    FirmwareInfo _FirmwareInfo;
    /**
     * A battery percentage at or below this value makes BatteryBelow20 refuse the update.
     */
    private float BatteryLevelThreshold =20f;
    /**
     * The selected address plus one, from GetNewMac; ReUpload sends DFU to this address rather
     * than to the selected device's own address.
     */
    String _NewAddress=null;
    String _SerialNumber=null;
    /**
     * Starts at 0, so BatteryBelow20 is true and updates are refused until a battery read, or its
     * fallback, stores a value.
     */
    private float BatteryLevel;
    /**
     * Hardware type from the last successful parse; it stays 0 before any read, and neither
     * package switch accepts 0.
     */
    private int CurrentType;

    /**
     * Empty until onBootloaderFound or a downgrade choice fills it. onBootloaderFound treats the
     * initial empty literal as its first pass and any other value as a request to start an upload
     * at once.
     */
    private String VersionOptionSelectedbyUser="";
    /**
     * Registered in onCreate and unregistered in onDestroy. Each callback updates the progress
     * views; completion and errors are stored in mDfuCompleted and mDfuError while mResumed is
     * false.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mTextPercentage.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_status_completed);

            // wait a bit before cancelling the notification
            if (mResumed) {
                // onTransferCompleted checks mResumed again when the 200 ms delay ends, so a pause
                // inside that window drops the success dialog without setting mDfuCompleted.
                new Handler().postDelayed(() ->{
                            onTransferCompleted();

                            // if this activity is still open and upload process was completed, cancel the notification
                            final NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(DfuService.NOTIFICATION_ID);
                }, 200);
            } else {
                // Save that transfer is completed and display it when app goes into foreground
                mDfuCompleted = true;
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            mTextPercentage.setText(R.string.dfu_status_aborted);

            // wait a bit before cancelling the notification
            new Handler().postDelayed(() -> {
            	    // Unlike completion, this also runs while paused: onUploadCanceled resets the
            	    // views, keeps the selected device and shows the aborted toast.
            	    onUploadCanceled();

                    // cancel the notification
                    final NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Each progress event switches the bar back to determinate mode after the
            // indeterminate connect, start and validate phases.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mTextPercentage.setText(getString(R.string.dfu_uploading_percentage, percent));
            // A multi-part package shows a part counter, such as part 1 of 2; a single part shows
            // the plain uploading text.
            if (partsTotal > 1)
                mTextUploading.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                mTextUploading.setText(R.string.dfu_status_uploading);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Only a visible activity reacts at once; otherwise the message waits in mDfuError,
            // and onResume shows it without the bootloader recovery below.
            if (mResumed) {
                // The notification is cancelled after a short delay
                mTextUploading.setText(message);
                showErrorMessage(message);
                new Handler().postDelayed(() -> {
                    final NotificationManager manager = (NotificationManager) MainActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);
                }, 200);
                // Exact, case-sensitive match. This error aborts the running service, pauses the
                // calling thread for 200 ms, then opens the bootloader chooser; its pick reaches
                // onBootloaderFound through onActivityResult.
                if (message.equals("DFU DEVICE DISCONNECTED")) {
                        try {
                            CancelDFU();
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        showBootloaderScanningDialog();
                    }
            } else {
                // save the error here
                mDfuError = message;
            }
        }
    };

    /**
     * Same chooser flow as showDeviceScanningDialog, but it filters on the bootloader name pattern
     * and asks for a single device with setSingleDevice(true). It needs deviceManager from an
     * earlier isBLEEnabled call, and an associate failure is ignored without a message.
     */
    private void showBootloaderScanningDialog() {
        final BluetoothDeviceFilter bootloaderFilter = new BluetoothDeviceFilter.Builder()
                .setNamePattern(Pattern.compile("Btldr"))
                .build();

        final AssociationRequest bootloaderRequest = new AssociationRequest.Builder()
                .addDeviceFilter(bootloaderFilter)
                .setSingleDevice(true)
                .build();

        deviceManager.associate(bootloaderRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    startIntentSenderForResult(chooserLauncher,
                            42, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(CharSequence error) {
            }
        }, null);

    }

    /**
     * Sends the abort action to a running DfuService as a local broadcast; the outcome comes back
     * through mDfuProgressListener.
     */
    public void CancelDFU() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        final Intent abortAction = new Intent(DfuService.BROADCAST_ACTION);
        abortAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT);
        manager.sendBroadcast(abortAction);
    }

    /**
     * Starts the same upload as UpdateFirmware but sends it to _NewAddress, the selected address
     * plus one. If DfuService is already running, it pauses it and offers cancellation instead. It
     * needs _FirmwareInfo, mSelectedDevice and _NewAddress, which onDeviceSelected and the
     * hardware read provide.
     */
    public void ReUpload() {
        if (isDfuServiceRunning()) {
            showUploadCancelDialog();
            return;
        }

        // mFileType is set to DfuService.TYPE_AUTO here, so this path always takes the zip branch.
        mFileType = DfuService.TYPE_AUTO;
        mFileStreamUri=_FirmwareInfo.filepath;
        mFilePath = null;
        mStatusOk = true;

        showProgressBar();

        // Built exactly as in UpdateFirmware; only the target address differs.
        final DfuServiceInitiator starter = new DfuServiceInitiator(_NewAddress)
                .setDeviceName(mSelectedDevice.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setMtu(185);
        if (mFileType == DfuService.TYPE_AUTO) {
            starter.setZip(mFileStreamUri, mFilePath);

            if (mScope != null)
                starter.setScope(mScope);
        } else {
            starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
        }
        starter.start(this, DfuService.class);

    }

    /**
     * Treats the address as one 48-bit hex number and adds one. Example: 00:00:00:00:00:FF gives
     * 0000000000FF, plus one is 000000000100, the regex adds a colon after each pair giving
     * 00:00:00:00:01:00:, and the cut drops the final colon. Input that is not colon-separated hex
     * makes Long.valueOf throw NumberFormatException.
     */
    public String GetNewMac(String address) {
        String tmp = address.replaceAll(":", ""); // Parse out the colons
        long tmpl = Long.valueOf(tmp, 16); // Make a long out of it with hex
        // radix
        tmpl = tmpl + 1; /// add +1 to get the next mac address
        // %012X left-pads with zeros in upper case. For FF:FF:FF:FF:FF:FF the sum has 13 digits,
        // and after the colons and the cut the result is 10:00:00:00:00:00.
        tmp = String.format("%012X", tmpl); // Transform back to base16
        tmp = tmp.replaceAll("(.{2})", "$1" + ':'); // Put the colons back in
        String mac = tmp.substring(0, 17); // Cut off the extra colon
        return mac;
    }

    /**
     * Acts only while the activity is visible. clearUI(true) forgets the selected device, so a new
     * pick is needed before another upload. The success dialog has no action, and resetting
     * DisableUpdateButton lets later package lookups enable the update button again.
     */
    private void onTransferCompleted() {
        if (mResumed) {
            clearUI(true);
            // Both branches build the same dialog; API 21 and later get the light alert theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                        .setTitle("Success!")
                        .setMessage(R.string.dfu_success)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                new AlertDialog.Builder(this).setTitle("Success!").setMessage(R.string.dfu_success)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            DisableUpdateButton=false;
        }
    }

    /**
     * Reached from onDfuAborted after its delay; clearUI(false) keeps the chosen device.
     */
    public void onUploadCanceled() {
        clearUI(false);
        showToast(R.string.dfu_aborted);
    }

    /**
     * Resets the views but keeps the chosen device. The disconnect text gets its own toast, and
     * any other message goes to the String overload of showToast, which may open the recovery
     * dialog instead.
     */
    private void showErrorMessage(final String message) {
        clearUI(false);
        if (message.equals("DFU DEVICE DISCONNECTED")){
            showToast(R.string.not_turn_off_sensor);
        }
        else{
        // The string overload shows the error as a toast, or the recovery dialog for OPERATION or CRC.
        showToast(getString(R.string.dfu_status_error_msg) + " " + message);
    }}

    /**
     * Returns the screen to its pre-upload state: progress hidden, only the device button enabled,
     * and every firmware file field cleared. With clearDevice, mSelectedDevice is also dropped, so
     * UpdateFirmware and ReUpload have no device until the user picks a new one.
     */
    private void clearUI(final boolean clearDevice) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mTextPercentage.setVisibility(View.INVISIBLE);
        mTextUploading.setVisibility(View.INVISIBLE);
        mDeviceButton.setEnabled(true);
        mFirmwareButton.setEnabled(false);
        mUpdateButton.setEnabled(false);
        mUpdateButton.setText(R.string.dfu_action_upload);
        if (clearDevice) {
            mSelectedDevice = null;
            mDeviceNameView.setText(R.string.dfu_default_name);
        }
        mFilePath = null;
        mFileStreamUri = null;
        mInitFilePath = null;
        mInitFileStreamUri = null;
        mStatusOk = false;
    }
    private void ReadManufactureInfo(BluetoothGatt gatt){
    }

    /**
     * Queues one read without waiting; the value arrives in onCharacteristicRead. getService
     * returns null when the device lacks the device information service, and the chained call then
     * throws NullPointerException.
     */
    private void ReadHardwareInfo(BluetoothGatt gatt){
        BluetoothGattCharacteristic HardwareCharacteristic = gatt.getService(_DeviceInfoUUID).getCharacteristic(_HardwareUUID);
        gatt.readCharacteristic(HardwareCharacteristic);
    }

    /**
     * Handshake between doRead and onCharacteristicRead: doRead sets the flag before each read,
     * and the callback clears it and notifies readLock. volatile lets the loop in doRead see a
     * write made on the callback thread.
     */
    volatile boolean isReading;
    private final Object readLock = new Object();
    /**
     * Runs on its own thread from onServicesDiscovered and issues four reads in order: battery,
     * firmware, hardware, serial. They are serialized because Android's GATT client accepts one
     * outstanding operation at a time, and readCharacteristic returns false while one is pending.
     * Each read waits until onCharacteristicRead releases it, so a read whose callback never
     * arrives keeps this thread waiting.
     */
    private void doRead(BluetoothGatt gatt) {
        BluetoothGattCharacteristic FirmwareCharacteristic = gatt.getService(_DeviceInfoUUID).getCharacteristic(_FirmwareUUID);
        BluetoothGattCharacteristic HardwareCharacteristic = gatt.getService(_DeviceInfoUUID).getCharacteristic(_HardwareUUID);
        BluetoothGattCharacteristic SerialCharacteristic = gatt.getService(_DeviceInfoUUID).getCharacteristic(_SerialUUID);
        try {
            // Looked up inside the try: on a sensor without the battery service, getService
            // returns null and the exception lands in the catch, which shows N/A and sets
            // BatteryLevel to 100 so the battery check passes.
            BluetoothGattCharacteristic BatteryCharacteristic = gatt.getService(_BatteryService).getCharacteristic(_BatteryCharacteristic);
            isReading = true;
            gatt.readCharacteristic(BatteryCharacteristic);
            // isReading is tested again under the lock before wait, so a callback that cleared it
            // before this thread took the lock cannot leave the thread waiting. The outer loop
            // also absorbs spurious wakeups.
            while (isReading) {
                synchronized (readLock) {
                    try {
                        if (isReading) readLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBatteryLevel.setText("N/A");
                }
            });
            BatteryLevel=100;
        }

        // Same handshake for the firmware version, which onCharacteristicRead parses into
        // CurrentFirmwareVersion.
        isReading = true;
        gatt.readCharacteristic(FirmwareCharacteristic);
        while (isReading) {
            synchronized (readLock) {
                try {
                    if (isReading) readLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // This read's callback triggers the package lookup on the UI thread.
        isReading = true;
        gatt.readCharacteristic(HardwareCharacteristic);
        while (isReading) {
            synchronized (readLock) {
                try {
                    if (isReading) readLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Serial is read last; the thread ends once this read is released.
        isReading = true;
        gatt.readCharacteristic(SerialCharacteristic);
        while (isReading) {
            synchronized (readLock) {
                try {
                    if (isReading) readLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues one read without waiting; nothing serializes it against the reads in doRead.
     */
    private void ReadFirmwareInfo(BluetoothGatt gatt){
        BluetoothGattCharacteristic FirmwareCharacteristic = gatt.getService(_DeviceInfoUUID).getCharacteristic(_FirmwareUUID);
        gatt.readCharacteristic(FirmwareCharacteristic);
    }

    /**
     * Prints each service UUID, and the UUIDs of its characteristics, to standard output; a null
     * list prints nothing.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;
        for (BluetoothGattService gattService : gattServices) {
            uuid = gattService.getUuid().toString();
            System.out.println("Service discovered: " + uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic carac : gattCharacteristics) {
                uuid = carac.getUuid().toString();
                System.out.println("Characteristic discovered for service: " + uuid);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isBLESupported only shows a toast when BLE is missing. isBLEEnabled always returns true
        // after storing deviceManager, so the enable prompt is not shown from here. The progress
        // listener stays registered until onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        isBLESupported();
        if (!isBLEEnabled())
            showBLEDialog();

        setGUI();
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    /**
     * Binds the views and sets default parameters
     */
    private void setGUI() {
        // Binds every view the other methods write to, so it must run before any DFU or GATT
        // callback reaches a view.
        mDeviceHeading=findViewById(R.id.trebuchetBoldTextView2);
        mDeviceNameView = findViewById(R.id.device_name);
        mDeviceSerial= findViewById(R.id.device_serial);
        mDeviceTypeView= findViewById(R.id.device_type);
        mDeviceVersionView= findViewById(R.id.device_version);
        mBatteryLevel=findViewById(R.id.batteryLevel);

        mAvailableFirmwareHeading=findViewById(R.id.heading2);
        mFirmwareNameView= findViewById(R.id.firmware_name);
        mFirmwareTypeView= findViewById(R.id.firmware_type);
        mFirmwareVersionView= findViewById(R.id.firmware_version);
        mUpdateHeading=findViewById(R.id.heading3);

        mTextPercentage = findViewById(R.id.textviewProgress);
        mTextUploading = findViewById(R.id.textviewUploading);
        mProgressBar = findViewById(R.id.progressbar_file);

        mDeviceButton = findViewById(R.id.action_select_device);
        mFirmwareButton = findViewById(R.id.action_select_firmware);
        mUpdateButton = findViewById(R.id.action_update);
        mDowngradeButton = findViewById(R.id.downgradeButton);

        // Update and downgrade stay disabled until a device has been read and a package found.
        mUpdateButton.setEnabled(false);
        mDowngradeButton.setEnabled(false);
        mDowngradeButton.setTextColor(getColor(R.color.darkGray));
        PreferenceManager.getDefaultSharedPreferences(this);

        isDfuServiceRunning();
    }

    private void updateFirmwareInfo(int type){
        switch (type){
            case 14:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Avanti";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t014);
                break;
            }
            case 15:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Avanti";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t015);
                break;
            }

            case 16:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Quattro";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t016);
                break;
            }
            case 17:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Galileo";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t017);
                break;
            }
            case 18:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Snap Lead";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t018);
                break;
            }
            case 19:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Spring Contact Sensor";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t019);
                break;
            }
            case 20:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="FSR Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t020);
                break;
            }
            case 21:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="EKG Sensor";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t021);
                break;
            }
            case 22:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Load Cell Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t022);
                break;
            }
            case 23:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Goniometer Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t023);
                break;
            }
            case 24:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Single Mini";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t024);
                break;
            }
            case 25:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Analog Input Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t025);
                break;
            }
            case 26:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigger Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t026);
                break;
            }
            case 27:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Avanti Duo";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t027);
                break;
            }
            case 28:
            {
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Dual Snap Lead";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = LatestFirmwareVersion;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.trigno_update_v040_044_t028);
                break;
            }
            default:{
                _FirmwareInfo=null;
                break;
            }
        }

        if(_FirmwareInfo != null){
            mFirmwareTypeView.setText(Integer.toString(_FirmwareInfo.type));
            mFirmwareNameView.setText(_FirmwareInfo.name);
            mFirmwareVersionView.setText(_FirmwareInfo.version);
            // While DisableUpdateButton is true, because onBootloaderFound started an upload by
            // itself, a found package does not re-enable the button.
            mUpdateButton.setEnabled(!DisableUpdateButton);
        }
        else{
            mFirmwareTypeView.setText("N/A");
            mFirmwareNameView.setText("No compatible package found");
            mFirmwareVersionView.setText("N/A");
            mUpdateButton.setEnabled(false);
        }

        mFirmwareButton.setEnabled(true);
    }

    /**
     * Unregisters the listener added in onCreate and closes the GATT client; nothing here stops an
     * upload already running in DfuService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        if(_Gatt != null)
            _Gatt.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a toast naming the new orientation; other orientation values show nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * mResumed is set first because onTransferCompleted does nothing unless it is true. A stored
     * completion and a stored error are both shown; then the notification is cancelled and both
     * are cleared, so each shows once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;

        // If the activity is still alive and an upload process has been completed during onPause(...) method handle it now here
        if (mDfuCompleted)
            onTransferCompleted();
        if (mDfuError != null) {
            showErrorMessage(mDfuError);
        }
        if (mDfuCompleted || mDfuError != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuService.NOTIFICATION_ID);
            mDfuCompleted = false;
            mDfuError = null;
        }
    }

    /**
     * From now until the next onResume, completion and errors from DFU are stored instead of
     * shown.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ) {
            final int grantResult = grantResults[0];
        }
    }

    /**
     * Writes the two bytes 1 and 2 to the buttonless DFU characteristic of _Gatt. It returns false
     * when the service is absent; otherwise it returns whether Android accepted the write, not
     * whether the device acted on it. _Gatt must be connected and its services discovered.
     */
    public boolean checkDFU() {
        BluetoothGattService mCustomService = _Gatt.getService(DEFAULT_EXPERIMENTAL_BUTTONLESS_DFU_SERVICE_UUID);
        if(mCustomService == null){
            return false;
        }
        BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(DEFAULT_EXPERIMENTAL_BUTTONLESS_DFU_UUID);
        byte[] mBytes = {1,2};
        mWriteCharacteristic.setValue(mBytes);
        return _Gatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Called when user presses the update button.
     * @param view the clicked view
     */
    public void onUpdateClicked(final View view) {
        // A tap while DfuService runs pauses the transfer and offers cancellation instead of
        // starting a second upload. Otherwise the battery check comes first, then the version rule
        // for the current mode. Example: in update mode, a non-bootloader device on 40.44 only
        // gets the already-latest toast.
        if (isDfuServiceRunning()) {
            showUploadCancelDialog();
            return;
        }
        // make sure battery is above 20% threshold
        if(BatteryBelow20()){
            Toast.makeText(this, "Battery of the sensor is too low to upgrade the firmware!", Toast.LENGTH_LONG).show();
            return;
        }

        // In downgrade mode a device already on 40.24 is refused unless it is a bootloader. A
        // bootloader is flashed without asking, and any other device must confirm in a dialog
        // first.
        if(inDowngradeMode){
            if(CurrentisOldest() && !IsDeviceBtldr){
                Toast.makeText(this, "Cannot Downgrade further!", Toast.LENGTH_LONG).show();
                return;
            }
            if(IsDeviceBtldr){
                UpdateFirmware();
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle("Downgrade Sensor?")
                            .setMessage("Are you sure you want to downgrade your sensor?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    UpdateFirmware();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    //Do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(this).setTitle("Downgrade Sensor?").setMessage("Are you sure you want to downgrade your sensor?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    UpdateFirmware();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    // DO Nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }

        }
        else {
            // In update mode only a non-bootloader already on the newest version is refused; a
            // bootloader always receives the package.
            if (CurrentIsLatest() && !IsDeviceBtldr ) {
                Toast.makeText(this, "Already the latest firmware", Toast.LENGTH_LONG).show();
                return;
            }
            UpdateFirmware();
        }

    }

    /**
     * Starts DfuService with the zip at _FirmwareInfo.filepath on the selected device's own
     * address; _FirmwareInfo and mSelectedDevice must both be non-null. Progress then arrives
     * through mDfuProgressListener.
     */
    private void UpdateFirmware() {
        mFileType = DfuService.TYPE_AUTO;
        mFileStreamUri=_FirmwareInfo.filepath;
        mFilePath = null;
        mStatusOk = true;

        showProgressBar();

        // Packet receipt notifications are off, an MTU of 185 is requested, the library may use
        // the buttonless service to enter DFU mode, and the keep-bond and force-DFU flags are both
        // off.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                .setDeviceName(mSelectedDevice.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setMtu(185);
        // mFileType was set to TYPE_AUTO above, so the zip branch is taken; the scope is applied
        // only when mScope is set.
        if (mFileType == DfuService.TYPE_AUTO) {
            starter.setZip(mFileStreamUri, mFilePath);

            if (mScope != null)
                starter.setScope(mScope);
        } else {
            starter.setBinOrHex(mFileType, mFileStreamUri, mFilePath).setInitFile(mInitFileStreamUri, mInitFilePath);
        }
        starter.start(this, DfuService.class);

        mUpdateButton.setEnabled(false);
    }

    /**
     * Exact string comparison: 40.44 matches, but 040.44 or 40.440 do not.
     */
    private boolean CurrentIsLatest() {
        return CurrentFirmwareVersion.equals(LatestFirmwareVersion);
    }

    /**
     * Exact comparison with the oldest version; an empty CurrentFirmwareVersion gives false.
     */
    private boolean CurrentisOldest(){
        return CurrentFirmwareVersion.equals(OldestFirmwareVersion);
    }

    /**
     * At or below 20 counts as too low, so exactly 20 percent is refused; the fallback value of
     * 100 always passes.
     */
    private boolean BatteryBelow20(){return (BatteryLevel <= BatteryLevelThreshold);}

    /**
     * Shows the progress views with empty percentage text and disables every button while DFU
     * runs. The update button ends up disabled because the later setEnabled(false) overrides the
     * earlier true. clearUI undoes this.
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mTextPercentage.setVisibility(View.VISIBLE);
        mTextUploading.setVisibility(View.VISIBLE);
        mTextPercentage.setText(null);
        mUpdateButton.setEnabled(true);
        mDeviceButton.setEnabled(false);
        mFirmwareButton.setEnabled(false);
        mUpdateButton.setEnabled(false);
        mDowngradeButton.setEnabled(false);
        mDowngradeButton.setTextColor(getColor(R.color.darkGray));
    }

    /**
     * Blanks the device and firmware fields and disables update and downgrade; it runs before a
     * new scan and on GATT disconnect. The serial field and the stored _FirmwareInfo keep their
     * values.
     */
    private void UpdateUI(){
        mDeviceNameView.setText("");
        mDeviceTypeView.setText("");
        mDeviceVersionView.setText("");
        mBatteryLevel.setText("");
        mFirmwareNameView.setText("");
        mFirmwareTypeView.setText("");
        mFirmwareVersionView.setText("");
        mUpdateButton.setEnabled(false);
        mDowngradeButton.setEnabled(false);
        mDowngradeButton.setTextColor(getColor(R.color.darkGray));
    }


    /**
     * Pauses the running DFU through a local broadcast before showing the cancel dialog, so the
     * transfer waits while the user decides.
     */
    private void showUploadCancelDialog() {
        final LocalBroadcastManager manager  = LocalBroadcastManager.getInstance(this);
        final Intent pauseAction = new Intent(DfuService.BROADCAST_ACTION);
        pauseAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_PAUSE);
        manager.sendBroadcast(pauseAction);

        final UploadCancelFragment fragment = UploadCancelFragment.getInstance();
        fragment.show(getSupportFragmentManager(), "MainActivity");
    }

    /**
     * Closes any previous GATT client before scanning, so that client's callbacks stop.
     * isBLEEnabled also refreshes deviceManager, which showDeviceScanningDialog needs.
     */
    public void onSelectDeviceClicked(View view) {
        if (isBLEEnabled()) {
            UpdateUI();
            if(_Gatt != null) {
                _Gatt.disconnect();
                _Gatt.close();
            }
            showDeviceScanningDialog();
        } else
            showBLEDialog();
    }

    /**
     * Opens the package list; the user's choice comes back through onFirmwareSelected.
     */
    public void onSelectFirmwareClicked(View view) {
        final FirmwareFragment fragment = FirmwareFragment.getInstance(null);
        fragment.show(getSupportFragmentManager(), "firmware_fragment");
    }

    /**
     * Checks whether the device supports Bluetooth Low Energy
     */
    private void isBLESupported() {
        // Only warns; the activity continues and the later Bluetooth calls still run.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.no_ble);
        }
    }

    /**
     * Obtains the companion device manager. Bluetooth is always reported as enabled.
     *
     * @return <code>true</code>
     */
    private boolean isBLEEnabled() {
        deviceManager = getSystemService(CompanionDeviceManager.class);
        return true;
    }

    /**
     * Shows an dialog and sends the request to enable Bluetooth.
     */
    private void showBLEDialog() {
        final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, ENABLE_BT_REQ);
    }

    /**
     * Shows Bluetooth scanning dialog
     */
    private void showDeviceScanningDialog() {
        // Filters by the sensor name pattern, and setSingleDevice(false) lets the chooser list
        // several matches. The system chooser starts with request code 42, and the pick returns
        // through onActivityResult. associate failures are ignored, so the user sees neither a
        // chooser nor a message.
        final BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter.Builder()
                .setNamePattern(Pattern.compile("Trigno"))
                .build();

        final AssociationRequest pairingRequest = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(false)
                .build();

        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    startIntentSenderForResult(chooserLauncher,
                            42, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(CharSequence error) {
            }
        }, null);

    }

    /**
     * Request codes are not checked: every RESULT_OK result is treated as a companion chooser pick
     * carrying CompanionDeviceManager.EXTRA_DEVICE. A name containing Btldr, matched
     * case-sensitively, takes the bootloader path; any other name is handled as a normal sensor.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // User has selected the device
        if (resultCode == Activity.RESULT_OK) {
            // Get the user's selected device.
            BluetoothDevice deviceToPair = data.getParcelableExtra(
                    CompanionDeviceManager.EXTRA_DEVICE);
            if(deviceToPair.getName().contains("Btldr")) {
                onBootloaderFound(deviceToPair, deviceToPair.getName());
            }
            else {
                onDeviceSelected(deviceToPair, deviceToPair.getName());
            }
        }
    }

    /**
     * Called when the user has selected a device in bootloader mode
     *
     * @param device bootloader
     */
    public void onBootloaderFound(final BluetoothDevice device, final String name) {
        // Handles a bootloader picked after a disconnect during DFU. IsDeviceBtldr comes out true
        // from the name, so onUpdateClicked skips its version checks for this device.
        mFileType = DfuService.TYPE_AUTO;
        mFilePath = null;
        mStatusOk = true;
        mSelectedDevice = device;
        _ServiceList = new ArrayList<>();
        if(_Gatt != null)
            _Gatt.close();
        // The old client is closed first so its callbacks stop reaching _GattCallback.
        _Gatt = mSelectedDevice.connectGatt(this, false, _GattCallback);
        mDeviceNameView.setText(mSelectedDevice.getName());
        IsDeviceBtldr=mSelectedDevice.getName().toLowerCase().contains("btldr");
        // Compares references with the literal, so it is true only while the field still holds its
        // initial empty string; every shown assignment gives it a version. The first pass only
        // records the newest version. Later passes, including any after a downgrade choice, start
        // the upload at once with the package already in _FirmwareInfo.
        if(VersionOptionSelectedbyUser==""){
            VersionOptionSelectedbyUser=LatestFirmwareVersion;
        }
        else{
            DisableUpdateButton=true;
            // performClick handles the update button as if tapped, so the battery and mode checks
            // in onUpdateClicked still apply. DisableUpdateButton stops lookups from the new
            // connection re-enabling the button.
            mUpdateButton.performClick();
        }

    }

    /**
     * Called when user has selected a device to connect to
     *
     * @param device the selected device
     */
    public void onDeviceSelected(final BluetoothDevice device, final String name) {
        // Handles a normal sensor pick. Connecting leads to service discovery and then doRead,
        // which fills the device fields and the package. Only non-bootloader devices get the
        // downgrade button, and UpdateDowngradeUI(false) returns the screen to update mode,
        // clearing inDowngradeMode.
        mFileType = DfuService.TYPE_AUTO;
        mFilePath = null;
        mStatusOk = true;
        mSelectedDevice = device;
        _ServiceList = new ArrayList<>();
        // The previous _Gatt is not closed here; onSelectDeviceClicked closes it before the
        // chooser opens.
        _Gatt = mSelectedDevice.connectGatt(this, false, _GattCallback);
        // Kept for ReUpload; GetNewMac shows how the address is derived.
        _NewAddress=GetNewMac(mSelectedDevice.getAddress());
        mDeviceNameView.setText(mSelectedDevice.getName());
        IsDeviceBtldr=mSelectedDevice.getName().toLowerCase().contains("btldr");
        mDowngradeButton.setEnabled(!IsDeviceBtldr);
        mDowngradeButton.setTextColor(getColor(IsDeviceBtldr?R.color.darkGray:R.color.dark_orange));
        UpdateDowngradeUI(false);
    }

    /**
     * The callbacks use the _Gatt field rather than the gatt argument, so they always act on the
     * most recently opened client.
     */
    private final BluetoothGattCallback _GattCallback = new BluetoothGattCallback() {
        // Connecting starts service discovery; a disconnect blanks the screen through
        // runOnUiThread, because the views must be touched on the UI thread. Other states and the
        // status code are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            System.out.println(newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    _Gatt.discoverServices();
                    break;
                case    BluetoothProfile.STATE_DISCONNECTED:
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpdateUI();
                        }
                    });


                    break;
                default:
                    break;
            }
        }

        // Keeps the service list and starts doRead on a new thread, because doRead blocks on
        // readLock between reads. status is not checked before reading.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _ServiceList = _Gatt.getServices();
            Thread readerThread = new Thread(new Runnable() {
                public void run() {
                    doRead(_Gatt);
                }
            });
            readerThread.start();

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }


        // Every read issued by doRead ends here. Each UUID branch parses its value and posts view
        // updates to the UI thread, and the lock is released at the end whether the read succeeded
        // or not, so doRead moves on.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(characteristic.getUuid().equals(_FirmwareUUID)) {
                    String s = new String(characteristic.getValue());
                    // Captures the shortest text between App and the next comma. Example: for a
                    // value containing App:40.44, the group is :40.44, spaces are removed, and
                    // substring(1) drops the first character, leaving 40.44. With several matches
                    // the last one wins; with none, CurrentFirmwareVersion keeps its previous
                    // value.
                    String regex = Pattern.quote("App") + "(.*?)" + Pattern.quote(",");


                    final Pattern pattern = Pattern.compile(regex);
                    final Matcher matcher = pattern.matcher(s);

                        // Find all matches
                    while (matcher.find()) {
                        String t = matcher.group(1).replace(" ", "");
                        CurrentFirmwareVersion = t.substring(1);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceVersionView.setText(CurrentFirmwareVersion);
                            }
                        });
                    }

                }

                // The hardware type arrives as decimal text. Parsing and the package lookup both
                // run on the UI thread; in downgrade mode the version the user last chose selects
                // the package.
                if(characteristic.getUuid().equals(_HardwareUUID)) {
                    String s = new String(characteristic.getValue());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceTypeView.setText(s);
                            try {
                                int type = Integer.parseInt(s);
                                CurrentType = type;
                                if(inDowngradeMode){
                                    UpdateDowngradeFirmwareInfo(type, VersionOptionSelectedbyUser);
                                }
                                else {
                                    updateFirmwareInfo(type);
                                }
                            }
                            catch(NumberFormatException e){
                                // Text that is not an integer falls through to type 0, which
                                // matches no case, so the screen shows that no compatible package
                                // was found.
                                updateFirmwareInfo(0);
                            }

                        }

                    });

                }

                // Two little-endian bytes go through GetBatteryLevel. A negative percentage is
                // shown as N/A and stored as 100, so the battery check lets the update proceed;
                // otherwise Float.toString shows text such as 50.0%.
                if (characteristic.getUuid().equals(_BatteryCharacteristic)) {
                    byte[] bytes = characteristic.getValue();
                    float b = GetBatteryLevel(bytes);
                    BatteryLevel = (b<0?100:b);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBatteryLevel.setText((b<0?"N/A":Float.toString(b) + "%"));
                        }
                    });

                }

                // The serial arrives as hex text and is converted to decimal for the view and for
                // _SerialNumber; for example 1A2B becomes 6699. The text must fit a signed 32-bit
                // int for parseInt with radix 16.
                if (characteristic.getUuid().equals(_SerialUUID)) {
                    int serial_dec = Integer.parseInt(new String(characteristic.getValue()), 16);
                    _SerialNumber = Integer.toString(serial_dec);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceSerial.setText(Integer.toString(serial_dec));
                        }
                    });

                }

            }
            // Reached for every read, successful or not, so doRead's wait always ends once a
            // callback arrives; notifyAll wakes the reader thread waiting on readLock.
            synchronized (readLock) {
                isReading = false;
                readLock.notifyAll();
            }
        }
    };

    /**
     * Maps millivolts onto a 3000 to 4200 mV range: 3000 gives 0, and each 12 mV adds one percent.
     * Example: bytes 0x10 0x0E give 3600 mV, (3600 - 3000) / 1200 = 0.5, so the result is 50.
     * Values are not clamped: 4320 mV gives 110, and anything under 3000 gives a negative result.
     */
    public float GetBatteryLevel(byte[] bytes) {

        // Convert battery value to mV
        int milliVolt = GetLittleEndianIntegerFrom2ByteArray(bytes, 0);
        float minimumVoltage = 3000f;
        float range = 1200f;
        float offsetAboveMinimum = milliVolt - minimumVoltage; // offset above the lowest
        float pctFraction = offsetAboveMinimum / range; // as a fraction
        int wholePercentage = Math.round(pctFraction * 100f); // back to a whole number

        return wholePercentage;
    }

    /**
     * bytes[startIndex] is the low byte and bytes[startIndex + 1] the high byte, so the array
     * needs both. Example: 0x68 0x10 give 0x1068, which is 4200. The high byte is not masked, so a
     * value of 0x80 or more there gives a negative result.
     */
    private int GetLittleEndianIntegerFrom2ByteArray(byte[] bytes, int startIndex) {
        // Return a 2 byte little-endian stored value as an int
        int value = bytes[startIndex + 1] << 8;
        // A negative low byte cannot be ORed in directly because sign extension would set all
        // upper bits, so it is masked to its unsigned value 0..255 first.
        value = value | (bytes[startIndex] & 0xFF);
        return value;
    }

    /**
     * Two's complement of a binary digit string: digits from the rightmost 1 to the end are kept,
     * and every digit to its left is flipped. Example: in 0110 the rightmost 1 is third, so 01
     * flips to 10 and the result is 1010. A string with no 1, such as 000, returns 1000.
     */
    private String findTwoscomplement(String str) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(str);
        int n = buffer.length();

        // Traverse the string to get first '1' from
        // the last of string
        int i;
        for (i = n - 1; i >= 0; i--)
            if (buffer.charAt(i) == '1')
                break;

        // If there exists no '1' concat 1 at the
        // starting of string
        if (i == -1)
            return "1" + buffer;

        // Continue traversal after the position of
        // first '1'
        for (int k = i - 1; k >= 0; k--) {
            //Just flip the values
            if (buffer.charAt(k) == '1')
                buffer.replace(k, k + 1, "0");
            else
                buffer.replace(k, k + 1, "1");
        }

        // return the modified string
        return buffer.toString();
    }

    /**
     * The chosen option comes back through onDowngradeOptionSelected; cancelling reaches
     * onDowngradeDialogCanceled, which does nothing.
     */
    public void onDowngradeButtonClicked(View view) {
        final DowngradeDialogFragment fragment = DowngradeDialogFragment.getInstance();
        fragment.show(getSupportFragmentManager(), "downgrade_fragment");
    }

    @Override
    public void onDowngradeOptionSelected(String item){
        // Only items ending in 40.24 or 40.36 have an effect; any other item leaves the mode and
        // the package unchanged. Each looks up the older package for CurrentType, enters downgrade
        // mode and stores the version for later hardware reads and for onBootloaderFound. With
        // CurrentType still 0, no package is found.
        if(item.endsWith("40.24")){
            UpdateDowngradeFirmwareInfo(CurrentType, "40.24");
            inDowngradeMode=true;
            VersionOptionSelectedbyUser="40.24";

        }
        else if (item.endsWith("40.36")){
            UpdateDowngradeFirmwareInfo(CurrentType,"40.36");
            inDowngradeMode=true;
            VersionOptionSelectedbyUser="40.36";
        }
    }

    @Override
    public void onDowngradeDialogCanceled() {
    }

    /**
     * The method tries to clear cache of your android's bluetooth
     * It's try to use refresh method in bluetooth gatt via java reflection
     *
     * @param gatt is bluetooth gatt of connected device
     * @return true, if the cache is cleared
     */
    private boolean refreshDeviceCache(final BluetoothGatt gatt) {
        // refresh is a hidden BluetoothGatt method reached through reflection. getMethod throws
        // rather than returning null when the method is absent, and any exception is logged and
        // reported as false.
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null)
                return (boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Places a 16-bit id into the Bluetooth base UUID. Example: 0x180A shifted left 32 bits and
     * ORed with 0x1000 gives the high half 0x0000180A00001000, and with the fixed low half that is
     * 0000180a-0000-1000-8000-00805f9b34fb.
     */
    public UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805F9B34FBL;
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }


    /**
     * Called when user selects a firmware package. Shows its details and enables the update button if a package is given.
     */

    @Override
    public void onFirmwareSelected(final FirmwareInfo Info, String type) {
        // Uses the FirmwareFragment choice as the package. Unlike updateFirmwareInfo, it enables
        // the update button without consulting DisableUpdateButton, and it leaves inDowngradeMode
        // as it is.
        _FirmwareInfo = Info;
       if(Info != null){
           mFirmwareTypeView.setText(Integer.toString(Info.type));
           mFirmwareNameView.setText(_FirmwareInfo.name);
           mFirmwareVersionView.setText(_FirmwareInfo.version);
           mUpdateButton.setEnabled(true);
       }
       else{
           mFirmwareTypeView.setText("N/A");
           mFirmwareNameView.setText("No compatible package found");
           mFirmwareVersionView.setText("N/A");
           mUpdateButton.setEnabled(false);
       }

        mFirmwareButton.setEnabled(true);
    }
    /**
     * Shows a message as a Toast notification
     *
     * @param messageResId an resource id of the message to be shown
     */
    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }
    private void showToast(final String message) {
        // Messages containing "OPERATION" or "CRC" show a recovery dialog instead of a toast.
        // That path clears mResumed, so later DFU events are deferred until the next onResume.
        if(message.contains("OPERATION") || message.contains("CRC")){
            mResumed=false;
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle("Sensor Recovery Failed")
                    .setMessage("Please dock and undock the sensor via the charging station and try again\nIf this error continues, please contact support")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // The click runs on the UI thread, so the 200 ms sleep after the abort
                        // holds the UI for that time.
                        public void onClick(final DialogInterface dialog, int which) {
                            try {
                                CancelDFU();
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks whether the DFU service is among the running services
     *
     * @return true when DFU service is running
     */
    private boolean isDfuServiceRunning() {
        // Compares DfuService's class name with each running service. On recent Android versions
        // getRunningServices lists only the caller's own services, which is enough for this check.
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    	// args must carry a Uri under EXTRA_URI; the loader then queries every column of that Uri.
    	final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this, uri, null /* all columns */, null, null, null);
    }

    /**
     * Reads only the first row. The display name and size are read and discarded; a non-empty DATA
     * column becomes mFilePath, while a null or empty cursor clears the file fields and mStatusOk.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        String filePath = null;

        if (data != null && data.moveToNext()) {
        	/*
        	 * Here we have to check the column indexes by name as we have requested for all. The order may be different.
        	 */
            data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE));
            final int pathIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            if (pathIndex != -1)
                filePath = data.getString(pathIndex);

            // if the returned stream was to download file from the cloud
            if (!TextUtils.isEmpty(filePath))
                mFilePath = filePath;
        } else {
            mFilePath = null;
            mFileStreamUri = null;
            mStatusOk = false;
        }
    }

    /**
     * Clears the same fields as the empty-cursor case in onLoadFinished.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        mFilePath = null;
        mFileStreamUri = null;
        mStatusOk = false;
    }

    @Override
    public void onCancelUpload() {
    }

    @Override
    public void onDialogCanceled() {

    }

    /**
     * Downgrade counterpart of updateFirmwareInfo, with the same types and names, but the version
     * comes from the caller and the resource id from getRawFileName. A found package also switches
     * the headings and the button into downgrade mode; an unknown type shows no package and leaves
     * the mode unchanged.
     */
    private void UpdateDowngradeFirmwareInfo(int type,String version){
        switch (type){
            case 14:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Avanti";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                // getRawFileName returns the resource id as decimal text, so this URI has the same
                // form that updateFirmwareInfo builds.
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 15:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Avanti";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }

            case 16:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Quattro";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 17:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigno Galileo";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 18:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Snap Lead";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 19:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Spring Contact Sensor";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 20:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="FSR Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 21:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="EKG Sensor";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 22:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Load Cell Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 23:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Goniometer Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 24:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Single Mini";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 25:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Analog Input Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 26:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Trigger Adapter";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 27:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Avanti Duo";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            case 28:
            {
                String rawFileName=getRawFileName(version,type);
                _FirmwareInfo = new FirmwareInfo();
                _FirmwareInfo.name ="Dual Snap Lead";
                _FirmwareInfo.type=type;
                _FirmwareInfo.version = version;
                _FirmwareInfo.filepath = Uri.parse("android.resource://" + getPackageName() + "/" + rawFileName);
                break;
            }
            default:{
                _FirmwareInfo=null;
                break;
            }
        }

        if(_FirmwareInfo != null){
            mFirmwareTypeView.setText(Integer.toString(_FirmwareInfo.type));
            mFirmwareNameView.setText(_FirmwareInfo.name);
            mFirmwareVersionView.setText(_FirmwareInfo.version);
            mUpdateButton.setEnabled(!DisableUpdateButton);
            UpdateDowngradeUI(true);
        }
        else{
            mFirmwareTypeView.setText("N/A");
            mFirmwareNameView.setText("No compatible package found");
            mFirmwareVersionView.setText("N/A");
            mUpdateButton.setEnabled(false);
        }
    }

    /**
     * Returns the resource id of an older package as text. Version 40.24 selects the 40.24 file,
     * and every other version string selects the 40.36 file. Types outside 14 to 28 return null;
     * UpdateDowngradeFirmwareInfo calls this only inside its matching cases.
     */
    private String getRawFileName(String version, int type){
        String rawFileName=null;
        switch (type){
            case 14:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t014): Integer.toString(R.raw.trigno_update_v040_036_t014);
                break;
            }
            case 15:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t015): Integer.toString(R.raw.trigno_update_v040_036_t015);
                break;
            }
            case 16:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t016): Integer.toString(R.raw.trigno_update_v040_036_t016);
                break;
            }
            case 17:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t017):Integer.toString(R.raw.trigno_update_v040_036_t017);
                break;
            }
            case 18:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t018):Integer.toString(R.raw.trigno_update_v040_036_t018);
                break;
            }
            case 19:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t019):Integer.toString(R.raw.trigno_update_v040_036_t019);
                break;
            }
            case 20:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t020):Integer.toString(R.raw.trigno_update_v040_036_t020);
                break;
            }
            case 21:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t021):Integer.toString(R.raw.trigno_update_v040_036_t021);
                break;
            }
            case 22:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t022):Integer.toString(R.raw.trigno_update_v040_036_t022);
                break;
            }
            case 23:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t023):Integer.toString(R.raw.trigno_update_v040_036_t023);
                break;
            }
            case 24:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t024):Integer.toString(R.raw.trigno_update_v040_036_t024);
                break;
            }
            case 25:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t025):Integer.toString(R.raw.trigno_update_v040_036_t025);
                break;
            }
            case 26:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t026):Integer.toString(R.raw.trigno_update_v040_036_t026);
                break;
            }
            case 27:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t027):Integer.toString(R.raw.trigno_update_v040_036_t027);
                break;
            }
            case 28:
            {
                rawFileName=version.equals(OldestFirmwareVersion)?Integer.toString(R.raw.trigno_update_v040_024_t028):Integer.toString(R.raw.trigno_update_v040_036_t028);
                break;
            }
            default:{
                rawFileName=null;
                break;
            }
        }
        return rawFileName;
    }

    /**
     * Switches the headings, their colours and the update button label between update and
     * downgrade, and sets inDowngradeMode, which onUpdateClicked and the hardware read consult.
     */
    private void UpdateDowngradeUI(boolean isDowngrading) {
        mAvailableFirmwareHeading.setText((isDowngrading ? "Downgrade Firmware Details" : "Available Firmware"));
        mAvailableFirmwareHeading.setBackgroundColor(isDowngrading?getColor(R.color.red):getColor(R.color.actionBarColor));

        mUpdateHeading.setText((isDowngrading ? "Downgrade" : "Update"));
        mUpdateHeading.setBackgroundColor(isDowngrading?getColor(R.color.red):getColor(R.color.actionBarColor));

        mUpdateButton.setText((!isDowngrading ? "Update" : "Downgrade"));
        this.inDowngradeMode=isDowngrading;
        mDeviceHeading.setBackgroundColor(isDowngrading?getColor(R.color.red):getColor(R.color.actionBarColor));
    }
}
