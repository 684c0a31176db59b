/*
 * OK-button handler for PermissionDialog. It reads the permission array and request code from the
 * dialog's arguments and requests them through the hosting activity, so the answer arrives in
 * MainActivity.onRequestPermissionsResult.
 */
package kr.co.dalvenor.android.tflite.objectdetector;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

final class GrantClickListener implements DialogInterface.OnClickListener {
    final Bundle args;
    final PermissionDialog fragment;

    GrantClickListener(PermissionDialog fragment, Bundle args) {
        this.fragment = fragment;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] permissions = args.getStringArray("permissions");
        // A bundle without "permissions" fails here with IllegalArgumentException, so null never
        // reaches the request.
        if (permissions == null) throw new IllegalArgumentException();
        ActivityCompat.requestPermissions(fragment.getActivity(), permissions,
                args.getInt("request_code"));
    }
}
