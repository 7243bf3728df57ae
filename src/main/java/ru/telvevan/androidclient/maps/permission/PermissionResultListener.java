package ru.telvevan.androidclient.maps.permission;

/**
 * Receives Android's permission request result.
 */
public interface PermissionResultListener {

    /**
     * InApp permission request result is ready.
     *
     * @param requestCode  RequestCode
     * @param permissions  permissions
     * @param grantResults GrantResult
     */
    void onRequestPermissionsResult(int requestCode,
                                    String[] permissions,
                                    int[] grantResults);
}
