// Stand-in for TedPermission's PermissionListener (io.github.ParkSangGwon:tedpermission 3.4.2; its core
// artifact is not served by Maven Central): told whether the asked permissions are granted.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
