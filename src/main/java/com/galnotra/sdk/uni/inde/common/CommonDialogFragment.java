package com.galnotra.sdk.uni.inde.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A DialogFragment whose dialog comes from the static OnCallDialog that the subclass is given.
 */
public abstract class CommonDialogFragment extends DialogFragment {
    protected static OnCallDialog mOnCallDialog;

    public interface OnCallDialog {
        Dialog getDialog(Context context);
    }

    public interface OnDialogCancelListener {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mOnCallDialog.getDialog(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && isSetParams()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * True when the dialog's window is to fill the screen's width.
     */
    public abstract boolean isSetParams();
}
