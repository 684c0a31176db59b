/*
 * Cancel-button handler for PermissionDialog. It requests nothing and only shows a short toast,
 * using the string resource stored under "not_granted_message" in the dialog's argument bundle.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

final class DeniedClickListener implements DialogInterface.OnClickListener {
    final Bundle args;
    final PermissionDialog fragment;

    DeniedClickListener(PermissionDialog fragment, Bundle args) {
        this.fragment = fragment;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(fragment.getActivity(), args.getInt("not_granted_message"),
                Toast.LENGTH_SHORT).show();
    }
}
