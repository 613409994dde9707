package com.software.delsys.firmwareupgradetool;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class DfuService extends DfuBaseService {

    @Override
    public void onCreate() {
        // The library posts its foreground notification on this channel, which must exist first.
        DfuServiceInitiator.createDfuNotificationChannel(this);
        super.onCreate();
    }

    /**
     * Tapping the DFU progress notification opens MainActivity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity.class;
    }
}
