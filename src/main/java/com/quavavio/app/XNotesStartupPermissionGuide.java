package com.quavavio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Reads and opens the three settings that reminder delivery depends on: notifications, exact
 * alarms and battery optimisation. Nothing here is required; onboarding only shows the state.
 */
final class XNotesStartupPermissionGuide {
    private static final int REQ_NOTIFICATIONS = 7301;

    private XNotesStartupPermissionGuide() {
    }

    /**
     * On Android 13 and later the runtime permission must be granted as well as the app's
     * notifications being switched on.
     */
    static boolean notificationsEnabled(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 13 and later get the permission prompt; older versions, where there is no runtime
     * permission, open the app's notification settings.
     */
    static void requestNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        open(activity, intent);
    }

    /**
     * Below Android 12 exact alarms need no grant.
     */
    static boolean exactAlarmsEnabled(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    static void openExactAlarmSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        open(activity, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(activity)));
    }

    static boolean batteryOptimisationIgnored(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /**
     * Asks for this app to be exempted. Where that request screen is missing, the general battery
     * optimisation list opens instead.
     */
    static void openBatterySettings(Activity activity) {
        if (open(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(activity)))) return;
        open(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    static boolean importantSettingsReady(Activity activity) {
        return notificationsEnabled(activity) && exactAlarmsEnabled(activity) && batteryOptimisationIgnored(activity);
    }

    private static Uri packageUri(Activity activity) {
        return Uri.parse("package:" + activity.getPackageName());
    }

    /**
     * Some devices have no screen for a settings action. Returns false when nothing opened.
     */
    private static boolean open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
