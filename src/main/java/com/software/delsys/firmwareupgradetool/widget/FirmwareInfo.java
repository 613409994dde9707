package com.software.delsys.firmwareupgradetool.widget;

import android.net.Uri;

/**
 * A bundled firmware package: the sensor name, its hardware type, the firmware version and the
 * package's android.resource URI.
 */
public class FirmwareInfo {
    public String name;
    public int type;
    public String version;
    /**
     * An android.resource URI that names the raw resource by its numeric id.
     */
    public Uri filepath;
}
