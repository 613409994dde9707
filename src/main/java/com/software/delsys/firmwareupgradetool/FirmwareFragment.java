/*
 * Builds a pick list from the raw resources whose field names match the package pattern, shows it
 * as an alert dialog and hands the chosen FirmwareInfo, with the type string it was created with,
 * to the host. Create it through getInstance, because the click handler reads that type back from
 * the arguments. The host must implement OnFirmwareSelectedListener, since onAttach casts it.
 */
package com.software.delsys.firmwareupgradetool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.software.delsys.firmwareupgradetool.widget.FirmwareInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the firmware packages that the app bundles and hands the one picked to the activity.
 */
public class FirmwareFragment extends DialogFragment {
    private static final String ARG_TYPE = "type";
    /**
     * Groups 1 and 2 are the major and minor version and group 3 the type, so
     * trigno_update_v040_044_t014 gives 40, 44 and 14.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("trigno_update_v(\\d+)_(\\d+)_t(\\d+)");

    public interface OnFirmwareSelectedListener {
        void onFirmwareSelected(FirmwareInfo Info, String type);
    }

    private OnFirmwareSelectedListener mListener;

    public static FirmwareFragment getInstance(final String type) {
        final FirmwareFragment fragment = new FirmwareFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        mListener = (OnFirmwareSelectedListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final List<FirmwareInfo> packages = getBundledPackages();
        final String[] items = new String[packages.size()];
        for (int i = 0; i < items.length; i++) {
            final FirmwareInfo info = packages.get(i);
            items[i] = getString(R.string.firmware_item, info.name, info.type, info.version);
        }
        // The items array and packages share one order, so the index the dialog reports picks the
        // matching package.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.firmware_select_title)
                .setItems(items, (dialog, which) ->
                        mListener.onFirmwareSelected(packages.get(which), getArguments().getString(ARG_TYPE)))
                .create();
    }

    /** Reads the packages from the raw resources named trigno_update_v[major]_[minor]_t[type]. */
    private List<FirmwareInfo> getBundledPackages() {
        final String[] names = getResources().getStringArray(R.array.sensor_names);
        final List<FirmwareInfo> packages = new ArrayList<>();
        for (Field field : R.raw.class.getFields()) {
            final Matcher matcher = PACKAGE_NAME.matcher(field.getName());
            if (!matcher.matches())
                continue;
            final FirmwareInfo info = new FirmwareInfo();
            info.type = Integer.parseInt(matcher.group(3));
            // The names array is indexed from type 14, so type 14 takes its first entry.
            info.name = names[info.type - 14];
            // Leading zeros drop and the minor keeps two digits: 040 and 044 give 40.44.
            info.version = String.format("%d.%02d", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
            try {
                // getInt(null) reads the static field's value, which is the resource id the URI
                // ends with.
                info.filepath = Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + field.getInt(null));
            } catch (IllegalAccessException e) {
                continue;
            }
            packages.add(info);
        }
        // Types ascend. Within a type, versions compare as strings in descending order, so 40.44
        // comes before 40.36.
        packages.sort((a, b) -> a.type != b.type ? a.type - b.type : b.version.compareTo(a.version));
        return packages;
    }
}
