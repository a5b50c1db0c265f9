// Stand-in for TedPermission's normal builder (io.github.ParkSangGwon:tedpermission-normal 3.4.2 needs the
// core artifact, which Maven Central does not serve): check() looks at each permission of the running
// application; all granted -> onPermissionGranted(), otherwise onPermissionDenied(the denied ones) and a
// toast with the denied message. It asks the user nothing.
package com.gun0912.tedpermission.normal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {
    private PermissionListener mListener;
    private String mDeniedMessage;
    private String[] mPermissions = new String[0];

    public static TedPermission create() {
        return new TedPermission();
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        mListener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String message) {
        mDeniedMessage = message;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void check() {
        final Context context = application();
        List<String> denied = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        if (denied.isEmpty()) {
            if (mListener != null)
                mListener.onPermissionGranted();
            return;
        }
        if (mListener != null)
            mListener.onPermissionDenied(denied);
        if (mDeniedMessage != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, mDeniedMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /** The running application, as the real library gets it without being given a context. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
