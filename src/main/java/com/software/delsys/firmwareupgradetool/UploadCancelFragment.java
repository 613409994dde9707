/*
 * Shows a yes/no alert over an upload and answers it through DFU local broadcasts. Yes sends an
 * abort and No or cancelling the dialog sends a resume; each then notifies the host, which must
 * implement CancelFragmentListener because onAttach casts it.
 */
package com.software.delsys.firmwareupgradetool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks whether to cancel the paused upload: Yes aborts it, No or backing out resumes it.
 */
public class UploadCancelFragment extends DialogFragment {

    public interface CancelFragmentListener {
        void onCancelUpload();

        void onDialogCanceled();
    }

    private CancelFragmentListener mListener;

    public static UploadCancelFragment getInstance() {
        return new UploadCancelFragment();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        mListener = (CancelFragmentListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cancel_upload_title)
                .setMessage(R.string.cancel_upload_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    sendAction(DfuService.ACTION_ABORT);
                    mListener.onCancelUpload();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> resume())
                .create();
    }

    /**
     * Back or a touch outside cancels the dialog. Button clicks only dismiss it, so a resume is
     * sent once either way.
     */
    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        resume();
    }

    private void resume() {
        sendAction(DfuService.ACTION_RESUME);
        mListener.onDialogCanceled();
    }

    /**
     * DfuBaseService listens for BROADCAST_ACTION on the local broadcast manager and takes the
     * action from EXTRA_ACTION. requireContext throws if the fragment is no longer attached.
     */
    private void sendAction(final int action) {
        final Intent intent = new Intent(DfuService.BROADCAST_ACTION);
        intent.putExtra(DfuService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }
}
