package com.joker.api.wrapper;

/**
 * Stand-in for Permissions4M's listener types (see com.joker.api.Permissions4M).
 */
public interface ListenerWrapper {

    interface PermissionRequestListener {

        void permissionGranted(int requestCode);

        void permissionDenied(int requestCode);

        void permissionRationale(int requestCode);
    }
}
