/*
 * Stand-in for the callback of XXPermissions (com.github.getActivity:XXPermissions), which no
 * registry here serves: only the members that CheckActivity uses.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Some or all of the permissions are granted; all is true when every one is. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions are denied; never is true when Android will no longer ask for one of them. */
    void onDenied(List<String> permissions, boolean never);
}
