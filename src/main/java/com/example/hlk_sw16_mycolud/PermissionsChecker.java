/*
 * Tests, through the package manager, whether this app lacks any of a set of runtime permissions.
 */
package com.example.hlk_sw16_mycolud;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsChecker {  
    private final Context mContext;  
    PackageManager pm = null;
    public PermissionsChecker(Context context) {  
        // Keeps the application context rather than the one passed in, so the checker does not
        // hold on to an activity.
        mContext = context.getApplicationContext();  
        pm = mContext.getPackageManager();
    }  
  
    // 判断权限集合  
    public boolean lacksPermissions(String... permissions) {  
        // Returns true at the first denied permission; an empty argument list returns false.
        for (String permission : permissions) {  
            if (lacksPermission(permission)) {  
                return true;  
            }  
        }  
        return false;  
    }  
  
    // 判断是否缺少权限  
    private boolean lacksPermission(String permission) { 
    	return pm.checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_DENIED;  
    }  
}
