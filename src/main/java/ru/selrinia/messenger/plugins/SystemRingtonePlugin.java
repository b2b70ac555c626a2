/*
 * Plays the device's default ringtone when the page calls play and stops it on stop or when the
 * plugin is destroyed. All three paths go through stopRingtone, which stops and drops the one held
 * Ringtone, so at most one plays at a time.
 */
package ru.selrinia.messenger.plugins;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that plays the device's default ringtone, looping, until stop.
 */
@CapacitorPlugin(name = "SystemRingtone")
public class SystemRingtonePlugin extends Plugin {

    /**
     * The ringtone now playing, or null when none is; stopRingtone resets it to null.
     */
    private Ringtone ringtone;

    @PluginMethod
    public void play(PluginCall call) {
        // A second play restarts the ringtone instead of layering two.
        stopRingtone();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // getRingtone can return null when nothing resolves for the uri; the call is then rejected
        // and the field stays null, so a later stop does nothing.
        ringtone = RingtoneManager.getRingtone(getContext(), uri);
        if (ringtone == null) {
            call.reject("Ringtone unavailable");
            return;
        }
        // setLooping exists only from API 28, so on older versions the ringtone plays once and
        // then ends by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopRingtone();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        stopRingtone();
        super.handleOnDestroy();
    }

    private void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
