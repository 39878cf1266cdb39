/*
 * A dialog fragment whose texts and flags travel in its arguments bundle, so they survive when the
 * fragment is recreated. The listener is a plain field and must be set again after recreation.
 * onCreateDialog builds the AlertDialog from the arguments. Once the dialog is shown, it replaces
 * the button click handlers: confirm reports without closing, and cancel closes first and then
 * reports, both passing the stored tag.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * 提示框：消息、确认与取消按钮，按钮事件交给AlertFragmentListener
 */
public class AlertFragment extends DialogFragment {

    public interface AlertFragmentListener {
        void onDialogConfirm(String tag, View button);

        void onDialogCancel(String tag, View button);
    }

    private AlertFragmentListener listener;

    /**
     * cancelable applies to the fragment as a whole, including the back key;
     * touchOutsideCancelable is applied to the dialog separately in onCreateDialog.
     */
    public static AlertFragment newInstance(String tag, String message, String title, String confirmText, String cancelText, boolean cancelable, boolean touchOutsideCancelable) {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("message", message);
        args.putString("title", title);
        args.putString("confirm", confirmText);
        args.putString("cancel", cancelText);
        args.putBoolean("touchOutside", touchOutsideCancelable);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setListener(AlertFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));
        if (args.getString("confirm") != null)
            builder.setPositiveButton(args.getString("confirm"), null);
        if (args.getString("cancel") != null)
            builder.setNegativeButton(args.getString("cancel"), null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean("touchOutside"));
        // Handlers are set in the show listener because the dialog's buttons exist only once it is
        // shown. Setting them directly on the buttons also stops AlertDialog from dismissing on
        // click.
        dialog.setOnShowListener(d -> {
            View confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            View cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Confirm does not dismiss, so the dialog stays open until the listener or the user
            // closes it.
            confirm.setOnClickListener(v -> {
                if (listener != null)
                    listener.onDialogConfirm(args.getString("tag"), v);
            });
            cancel.setOnClickListener(v -> {
                // Dismissed before the callback runs, so the listener sees a dialog that is
                // already closing.
                dismiss();
                if (listener != null)
                    listener.onDialogCancel(args.getString("tag"), v);
            });
        });
        return dialog;
    }
}
