/*
 * Restarts GeolocationService after the device finishes booting, but only if the stored
 * preferences mark it enabled and a stored Config can be read; that Config is passed to the
 * service as the "config" extra.
 */
package nl.zalvatra.phonegap.obtaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import nl.zalvatra.phonegap.obtaza.data.Config;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferencesHelper.getPreferences(context);
        final boolean serviceEnabled = PreferencesHelper.isServiceEnabled(preferences);

        // The enabled flag defaults to false, so nothing starts until it has been saved as true.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && serviceEnabled) {
            final Intent serviceIntent = new Intent(context, GeolocationService.class);
            final Config config = PreferencesHelper.getConfig(preferences);

            // getConfig reads a missing entry as "{}" and returns null only when parsing throws
            // JSONException.
            if (config == null) {
                Log.w("MMXBootReceiver", "Config intent extra should not be null, this would start the service in an unusable state. Not starting it now.");
                return;
            }

            serviceIntent.putExtra("config", config);

            // startForegroundService exists only from API level 26 (O); older versions use
            // startService.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
