/*
 * Shows an error message in a dialog with an OK button. The message is kept in the arguments
 * bundle, so it survives when the system recreates the dialog.
 */
package com.talvezo.surfox.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.talvezo.surfox.R;

/**
 * Dialog that shows an error message with an OK button.
 */
public class ErrorFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    /**
     * Use this rather than the constructor, because the arguments are restored when the fragment
     * is recreated.
     */
    public static ErrorFragment newInstance(String message) {
        ErrorFragment fragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has no listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.error)
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
