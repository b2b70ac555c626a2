/*
 * Reports device and permission readiness and opens the matching Android and vendor settings
 * screens for JS. The status methods only read PowerManager, Settings, permission state and Build
 * fields. The opener methods launch an intent and resolve with opened, alreadyGranted or a target
 * name. When a screen fails or is not found, the same PluginCall passes to another opener: most
 * fall back to openAppDetails, while the MIUI battery request falls back to the standard battery
 * exemption request, which can fall back again. openAppDetails ends every chain and is the only
 * opener that rejects; the vendor openers share tryOpen helpers that launch the first resolvable
 * component from grouped candidates.
 */
package ru.selrinia.messenger.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DevicePermissions")
public class DevicePermissionsPlugin extends Plugin {

  private static final String TAG = "DevicePermissions";

  @PluginMethod
  public void getStatus(PluginCall call) {
    Context ctx = getContext();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    String pkg = ctx.getPackageName();
    // A null PowerManager counts as not exempt.
    boolean ignoringBattery = pm != null && pm.isIgnoringBatteryOptimizations(pkg);

    // Vendor checks are substring matches on the lowercased manufacturer, so "Redmi" becomes
    // "redmi" and sets isXiaomi. A null MANUFACTURER becomes the empty string, which leaves every
    // vendor flag false.
    String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
    boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco");
    boolean isOppo = manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus");
    boolean isHuawei = manufacturer.contains("huawei") || manufacturer.contains("honor");
    boolean isSamsung = manufacturer.contains("samsung");

    JSObject data = new JSObject();
    data.put("manufacturer", Build.MANUFACTURER);
    data.put("model", Build.MODEL);
    data.put("sdkVersion", Build.VERSION.SDK_INT);
    data.put("ignoringBatteryOptimizations", ignoringBattery);
    data.put("overlayGranted", Settings.canDrawOverlays(ctx));
    data.put("isXiaomi", isXiaomi);
    data.put("isOppo", isOppo);
    data.put("isHuawei", isHuawei);
    data.put("isSamsung", isSamsung);
    // Samsung is reported but does not count toward the autostart hint.
    data.put("needsAutostartHint", isXiaomi || isOppo || isHuawei);
    call.resolve(data);
  }

  /**
   * Read-only readiness snapshot for the VoIP-readiness UI.
   * Returns booleans for battery exemption, overlay and notification
   * permission. Launches no intent and changes no state, so it's safe to poll.
   */
  @PluginMethod
  public void getVoipReadiness(PluginCall call) {
    Context ctx = getContext();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    String pkg = ctx.getPackageName();
    boolean batteryOk = pm != null && pm.isIgnoringBatteryOptimizations(pkg);
    String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
    boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco");
    // Same vendor test as getStatus minus "oneplus", so a OnePlus device gets needsAutostartHint
    // false here but true from getStatus.
    boolean needsAutostartHint = isXiaomi || manufacturer.contains("oppo") || manufacturer.contains("realme")
            || manufacturer.contains("huawei") || manufacturer.contains("honor");
    // The runtime grant is checked only from Android 13 (TIRAMISU).
    boolean postNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            : true; // older OSes don't require runtime grant

    JSObject data = new JSObject();
    data.put("batteryOk", batteryOk);
    data.put("overlayOk", Settings.canDrawOverlays(ctx));
    data.put("postNotificationsGranted", postNotif);
    data.put("isXiaomi", isXiaomi);
    data.put("needsAutostartHint", needsAutostartHint);
    data.put("manufacturer", Build.MANUFACTURER);
    // A fixed true; this method makes no manifest or runtime check for it.
    data.put("telecomPermissionDeclared", true);
    call.resolve(data);
  }

  @PluginMethod
  public void requestIgnoreBatteryOptimizations(PluginCall call) {
    Context ctx = getContext();
    String pkg = ctx.getPackageName();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // An app that is already exempt resolves { alreadyGranted: true } and nothing is opened.
    if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
      JSObject data = new JSObject();
      data.put("alreadyGranted", true);
      call.resolve(data);
      return;
    }

    try {
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + pkg));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // opened means only that the system dialog was launched; the user's choice is not awaited
      // and shows up later through getStatus or getVoipReadiness.
      getActivity().startActivity(intent);
      JSObject data = new JSObject();
      data.put("opened", true);
      call.resolve(data);
    } catch (Exception e) {
      // Any exception while starting the request screen hands the same call to openAppDetails,
      // which then resolves or rejects it.
      Log.w(TAG, "Battery optimization intent failed, opening app details", e);
      openAppDetails(call);
    }
  }

  @PluginMethod
  public void openAppDetails(PluginCall call) {
    try {
      Context ctx = getContext();
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + ctx.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
      JSObject data = new JSObject();
      data.put("opened", true);
      call.resolve(data);
    } catch (Exception e) {
      // openAppDetails ends every fallback chain, so this rejection is what JS sees when no screen
      // could be opened.
      call.reject("Failed to open app settings: " + e.getMessage());
    }
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    try {
      Context ctx = getContext();
      Intent intent;
      // From Android 8 (O) the per-app notification screen takes the package as an extra; before
      // that the App Info screen is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      } else {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
      JSObject data = new JSObject();
      data.put("opened", true);
      call.resolve(data);
    } catch (Exception e) {
      // Failure is not rejected here; openAppDetails settles the call.
      openAppDetails(call);
    }
  }

  /**
   * Opens the autostart management screen for the device. Each OEM hides
   * autostart under a different activity, so we walk a list of candidates and
   * launch the first one that resolves. If nothing was found, falls back to
   * openAppDetails().
   */
  @PluginMethod
  public void openAutostartSettings(PluginCall call) {
    Context ctx = getContext();
    // Holds the launched component's short name, or null when no candidate resolved or launched.
    String target = tryOpenAutostart(ctx);
    JSObject data = new JSObject();
    data.put("opened", target != null);
    data.put("target", target != null ? target : "none");
    // When nothing was launched, openAppDetails settles the call with its own result or rejection.
    if (target == null) {
      data.put("fallback", "app_details");
      openAppDetails(call);
      return;
    }
    call.resolve(data);
  }

  /**
   * Tries to open the MIUI battery saver screen for this app
   * (HiddenAppsConfigActivity / HiddenAppsContainerManagementActivity).
   * If no candidate resolves, falls back to the standard battery
   * optimization exemption request.
   */
  @PluginMethod
  public void openMiuiBatterySettings(PluginCall call) {
    Context ctx = getContext();
    String target = tryOpenMiuiBattery(ctx);
    JSObject data = new JSObject();
    data.put("opened", target != null);
    data.put("target", target != null ? target : "none");
    // The fallback may resolve { alreadyGranted: true }, or end in openAppDetails if its own
    // intent fails.
    if (target == null) {
      Log.d(TAG, "MIUI battery screen unavailable, falling back to standard battery exemption");
      requestIgnoreBatteryOptimizations(call);
      return;
    }
    call.resolve(data);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    openAppDetails(call);
  }

  @PluginMethod
  public void requestOverlayPermission(PluginCall call) {
    Context ctx = getContext();
    // If overlays are already allowed, the call resolves { alreadyGranted: true } without opening
    // settings.
    if (Settings.canDrawOverlays(ctx)) {
      JSObject data = new JSObject();
      data.put("alreadyGranted", true);
      call.resolve(data);
      return;
    }
    try {
      // The package URI opens this app's overlay toggle directly rather than the full app list.
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + ctx.getPackageName())
      );
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
      JSObject data = new JSObject();
      data.put("opened", true);
      call.resolve(data);
    } catch (Exception e) {
      Log.w(TAG, "Overlay settings intent failed", e);
      openAppDetails(call);
    }
  }

  /**
   * MIUI "Other permissions" deep-link.
   * Opens the per-app permissions editor on Xiaomi/Redmi/POCO devices.
   * On non-MIUI or when no candidate activity resolves, falls back to
   * the standard App Info screen.
   */
  @PluginMethod
  public void openMiuiOtherPermissions(PluginCall call) {
    Context ctx = getContext();
    String target = tryOpenMiuiPermissions(ctx);
    JSObject data = new JSObject();
    data.put("opened", target != null);
    data.put("target", target != null ? target : "none");
    if (target != null) {
      call.resolve(data);
      return;
    }
    // Fall back to the regular App Info page
    openAppDetails(call);
  }

  // ============ Helpers for MIUI / OEM ======================================

  private String tryOpenMiuiPermissions(Context ctx) {
    String pkg = ctx.getPackageName();
    // Groups of candidate intents, tried in order
    Intent[][] candidates = {
      {
        smartComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"),
        smartComponent("com.miui.security", "com.miui.permcenter.permissions.PermissionsEditorActivity"),
        smartComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionAppsEditorActivity")
      },
      { // Fallback: app details in security center
        smartComponent("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity")
      }
    };
    // Groups are tried in order, and each candidate within a group in order; the first component
    // that resolves and launches wins.
    for (Intent[] group : candidates) {
      for (Intent it : group) {
        if (it == null) continue;
        // The package name goes under several extra keys so that whichever key the target screen
        // reads carries it. The intent is changed in place before the launch attempt.
        it.putExtra("extra_pkgname", pkg);
        it.putExtra("package_name", pkg);
        it.putExtra("packageName", pkg);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (launchIfAvailable(ctx, it)) {
          // Returns package/class in short form, e.g.
          // com.miui.securitycenter/com.miui.permcenter.permissions.PermissionsEditorActivity. The
          // full class is kept because it does not start with the package name.
          return it.getComponent().flattenToShortString();
        }
      }
    }
    return null;
  }

  private String tryOpenMiuiBattery(Context ctx) {
    String pkg = ctx.getPackageName();
    Intent[][] candidates = {
      { // MIUI power keeper per-app battery screens
        smartComponent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"),
        smartComponent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity")
      },
      { // Fallback to security center app details screen
        smartComponent("com.miui.securitycenter", "com.miui.appmanager.ApplicationsDetailsActivity")
      },
      { // Last resort: raw power settings
        smartComponent("com.miui.securitycenter", "com.miui.powercenter.PowerSettings")
      }
    };
    for (Intent[] group : candidates) {
      for (Intent it : group) {
        if (it == null) continue;
        it.putExtra("package_name", pkg);
        it.putExtra("packageName", pkg);
        it.putExtra("extra_pkgname", pkg);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For the power keeper candidates the short form drops the repeated prefix, e.g.
        // com.miui.powerkeeper/.ui.HiddenAppsConfigActivity.
        if (launchIfAvailable(ctx, it)) {
          return it.getComponent().flattenToShortString();
        }
      }
    }
    return null;
  }

  private String tryOpenAutostart(Context ctx) {
    String pkg = ctx.getPackageName();
    // Groups of candidate intents, attempted in order
    Intent[][] candidates = {
      // MIUI / Xiaomi / Redmi / POCO
      {
        smartComponent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        smartComponent("com.miui.security", "com.miui.permcenter.autostart.AutoStartManagementActivity")
      },
      // MIUI fallback: app permissions editor
      {
        smartComponent("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
      },
      // OPPO / ColorOS
      {
        smartComponent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        smartComponent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
      },
      // Huawei
      {
        smartComponent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        smartComponent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
      },
      // Samsung
      {
        smartComponent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
      },
      // Vivo
      {
        smartComponent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
      }
    };
    // Groups run in vendor order. Where a vendor's package is absent, resolveActivity returns null
    // and the walk moves on, so one list serves every vendor.
    for (Intent[] group : candidates) {
      for (Intent it : group) {
        if (it == null) continue;
        // Unlike the MIUI helpers, this one sets only two package keys and adds no extra_pkgname.
        it.putExtra("package_name", pkg);
        it.putExtra("packageName", pkg);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (launchIfAvailable(ctx, it)) {
          return it.getComponent().flattenToShortString();
        }
      }
    }
    return null;
  }

  /**
   * Returns null on any exception while building the component, and callers skip null entries.
   */
  private Intent smartComponent(String pkg, String cls) {
    try {
      Intent it = new Intent();
      it.setComponent(new ComponentName(pkg, cls));
      return it;
    } catch (Exception e) {
      return null;
    }
  }

  private boolean launchIfAvailable(Context ctx, Intent intent) {
    if (intent == null) return false;
    try {
      // A component missing on this device resolves to null and is skipped without a launch
      // attempt.
      if (intent.resolveActivity(ctx.getPackageManager()) == null) {
        return false;
      }
      // NEW_TASK is needed when no Activity is attached and the context starts the intent, since a
      // non-activity context has no task of its own.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Activity a = getActivity();
      if (a != null) a.startActivity(intent);
      else ctx.startActivity(intent);
      return true;
    } catch (Exception e) {
      // An exception at launch, such as a SecurityException from a non-exported activity, counts
      // as unavailable, so the caller tries the next candidate.
      Log.d(TAG, "Intent not available: " + intent.getComponent(), e);
      return false;
    }
  }
}
