/*
 * Stand-in for XXPermissions (com.github.getActivity:XXPermissions), which no registry here
 * serves: only the members that CheckActivity calls. It asks Android for the permissions through
 * the activity-result registry and reports Android's answer to the callback.
 */
package com.hjq.permissions;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class XXPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();

    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    /**
     * Only a ComponentActivity is accepted here, whereas the library's with also takes a Context
     * or a Fragment.
     */
    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (permissions.stream().allMatch(
                p -> activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register(
                "XXPermissions#" + nextKey.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                answer -> {
                    launcher.get().unregister();
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    for (String p : permissions) {
                        (Boolean.TRUE.equals(answer.get(p)) ? granted : denied).add(p);
                    }
                    if (!granted.isEmpty()) {
                        callback.onGranted(granted, denied.isEmpty());
                    }
                    if (!denied.isEmpty()) {
                        callback.onDenied(denied, denied.stream()
                                .anyMatch(p -> !activity.shouldShowRequestPermissionRationale(p)));
                    }
                }));
        launcher.get().launch(permissions.toArray(new String[0]));
    }
}
