package app.permission;

import app.util.StringUtils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.core.util.Pair;

/**
 * Wraps package and permission queries made through the context given at construction.
 */
public class PackageHelper {
    protected final Context context;

    public PackageHelper(Context c) {
        this.context = c;
    }

    /**
     * Checks whether the caller is granted a permission.
     *
     * @param permission the permission to check
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} if it is, or {@link android.content.pm.PackageManager#PERMISSION_DENIED} otherwise
     * @see Context#checkCallingPermission(String)
     * @see Context#checkCallingOrSelfPermission(String)
     */
    public int checkCallingPermission(String permission) {
        // The calling-or-self variant is used, so outside an IPC call this reports whether this
        // app itself holds the permission.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Checks whether a package is granted a permission.
     *
     * @param permName    the name of the permission
     * @param pkgName the package name
     * @return {@link android.content.pm.PackageManager#PERMISSION_GRANTED} if it is,
     * or {@link android.content.pm.PackageManager#PERMISSION_DENIED} otherwise
     * @see PackageInfo#requestedPermissions
     */
    public int checkPackagePermission(String permName, String pkgName) {
        return context.getPackageManager().checkPermission(permName, pkgName );
    }

    /**
     * Get application information for a given package.
     *
     * @param pkgName    Package to retrieve information about
     * @param flags PackageManager flags
     * @return ApplicationInfo for pkgName queried
     * @throws android.content.pm.PackageManager.NameNotFoundException if no application is found under that name
     *
     * @see PackageManager#getApplicationInfo(String, int)
     */
    public ApplicationInfo getAppInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(pkgName, flags);
    }

    /** Returns the label of the application of the given package. **/
    public CharSequence getAppLabel(String pkgName) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
        return pm.getApplicationLabel(ai);
    }

    /**
     * One application lookup serves both the label and the icon; an unknown package throws
     * NameNotFoundException.
     */
    public Pair<CharSequence, Drawable> getAppLabelAndIcon(String pkgName) throws PackageManager.NameNotFoundException {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
        return Pair.create(pm.getApplicationLabel(ai), pm.getApplicationIcon(ai));
    }

    /**
     * Get the package info of an installed package, given the package name.
     * See {@link android.content.pm.PackageManager#getPackageInfo(String, int)}
     * @param pkgName    The package name to retrieve.
     * @param flags Additional option flags.
     * @return a PackageInfo object containing information about the package.
     * @throws android.content.pm.PackageManager.NameNotFoundException if the package is not found on the device
     * or the package is not installed.
     */
    public PackageInfo getInstalledPackageInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(pkgName, flags);
    }

    public boolean isCallerInstantApp()
    {
        // A call from this app's own uid uses the cached check against its own context.
        if (Binder.getCallingUid() == android.os.Process.myUid())
            return InstantAppChecker.isInstantApp2(context);

        // Before Android O there is no per-package query, so a foreign caller is reported as not
        // an instant app.
        if (StringUtils.isAtLeastO()) {
            final String packageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid gives null for an unknown uid, which falls through to false.
            if (packageName != null)
                return context.getPackageManager().isInstantApp(packageName);
        }

        return false;
    }

    public final boolean isPackageOfUid(int uid, String pkgName) {

        // From KitKat on, checkPackage throws SecurityException when the package does not belong
        // to the uid, which maps to false. The NullPointerException is not caught and reaches the
        // caller.
        if (StringUtils.isAtLeastKitKat()) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps != null) {
                    appOps.checkPackage(uid, pkgName);
                    return true;
                } else {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
            } catch (SecurityException e) {
                return false;
            }
        }

        // Before KitKat the uid's packages are searched directly. A null package name or a uid
        // with no packages gives false.
        String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
        if (pkgName != null && packageNames != null) {
            for (int i = 0; i < packageNames.length; i++) {
                String savedPackageName = packageNames[i];
                if (pkgName.equals(savedPackageName)) {
                    return true;
                }
            }
        }
        return false;
    }


}
