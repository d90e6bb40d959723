/*
 * Gets the user to allow notifications. On newer systems it asks through the runtime permission
 * dialog; otherwise it opens the notification settings for the app.
 */
package so.plotline.insights;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the notification permission, or opens the app's notification settings where the
 * system has no runtime permission for it.
 */
public class PlotlinePush {
    /**
     * The activity's onRequestPermissionsResult receives this code with the user's answer.
     */
    public static final int PUSH_PERMISSION_REQUEST_CODE = 4231;

    public static void requestPushPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that there is nothing
        // to request, so the user is sent to settings instead.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
        } else {
            redirectToSettings(activity);
        }
    }

    public static void redirectToSettings(Activity activity) {
        Intent intent;
        // API 26 added a per-app notification settings screen. Older versions open the app's
        // details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }
}
