package com.joker.api;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.joker.api.wrapper.ListenerWrapper;

/**
 * Stand-in for Permissions4M, which no registry here serves: checks each permission against the
 * activity and calls permissionGranted or permissionDenied with its request code.
 */
public class Permissions4M {

    private final Activity activity;
    private String[] permissions;
    private int[] requestCodes;
    private ListenerWrapper.PermissionRequestListener listener;

    private Permissions4M(Activity activity) {
        this.activity = activity;
    }

    public static Permissions4M get(Activity activity) {
        return new Permissions4M(activity);
    }

    public Permissions4M requestPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permissions4M requestCodes(int... requestCodes) {
        this.requestCodes = requestCodes;
        return this;
    }

    public Permissions4M requestListener(ListenerWrapper.PermissionRequestListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Unlike Permissions4M, which asks the user for a missing permission, this stub reports any
     * permission not already granted as denied.
     */
    public void request() {
        for (int i = 0; i < permissions.length; i++) {
            if (activity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                listener.permissionGranted(requestCodes[i]);
            } else {
                listener.permissionDenied(requestCodes[i]);
            }
        }
    }
}
