/*
 * Dialog fragment that explains the camera permission and offers to request it. newInstance packs
 * the message, the permissions, request code 1 and the refusal message into the argument bundle.
 * onCreateDialog reads the bundle back and passes it to GrantClickListener for OK and to
 * DeniedClickListener for Cancel, so all three depend on the same keys.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public final class PermissionDialog extends DialogFragment {

    /**
     * Values go into the fragment's argument Bundle rather than fields, because Android keeps
     * fragment arguments when it recreates the fragment.
     */
    public static PermissionDialog newInstance(String[] permissions) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("message", R.string.camera_permission_confirmation);
        arguments.putStringArray("permissions", permissions);
        arguments.putInt("request_code", 1);
        arguments.putInt("not_granted_message", R.string.camera_permission_not_granted);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(arguments.getInt("message"))
                .setPositiveButton(android.R.string.ok, new GrantClickListener(this, arguments))
                .setNegativeButton(android.R.string.cancel, new DeniedClickListener(this, arguments))
                .create();
    }

}
