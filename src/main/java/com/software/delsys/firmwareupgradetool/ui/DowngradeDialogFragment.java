/*
 * Shows the downgrade_versions string array as a pick list and passes the chosen label, such as
 * "Firmware 40.24", to the host. The host must implement OnDowngradeFirmwareSelected, because
 * onAttach casts it.
 */
package com.software.delsys.firmwareupgradetool.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.software.delsys.firmwareupgradetool.R;

/**
 * Lists the older firmware versions that a sensor can be downgraded to.
 */
public class DowngradeDialogFragment extends DialogFragment {

    public interface OnDowngradeFirmwareSelected {
        void onDowngradeOptionSelected(String item);

        void onDowngradeDialogCanceled();
    }

    private OnDowngradeFirmwareSelected mListener;

    public static DowngradeDialogFragment getInstance() {
        return new DowngradeDialogFragment();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        mListener = (OnDowngradeFirmwareSelected) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final String[] items = getResources().getStringArray(R.array.downgrade_versions);
        // The click handler captures items, so the reported index maps back to the same label.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.downgrade_title)
                .setItems(items, (dialog, which) -> mListener.onDowngradeOptionSelected(items[which]))
                .create();
    }

    /**
     * This runs only when back or an outside touch cancels the dialog, not after an item is
     * picked.
     */
    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onDowngradeDialogCanceled();
    }
}
