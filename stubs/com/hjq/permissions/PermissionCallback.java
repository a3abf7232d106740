// Stand-in for the XXPermissions library, which no registry here serves.
package com.hjq.permissions;

import java.util.List;

public interface PermissionCallback {
    void onResult(List<String> granted, boolean allGranted);
}
