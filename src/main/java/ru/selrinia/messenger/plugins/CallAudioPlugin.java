/*
 * Routes call audio for the JS layer. start puts AudioManager into communication mode, picks an
 * output device and registers a device listener; setSpeaker picks again for a new preference; stop
 * undoes all of it. Routing goes through applyRoute: on Android 12 and later it selects a
 * communication device from routePriority, and on older versions it toggles speakerphone and
 * Bluetooth SCO. The active and speakerPreferred fields are shared by the JS methods, the device
 * callback and the proximity lock, which is held only while a call is active and the speaker is
 * not preferred. Each JS method also mirrors its change into IncomingCallCoordinator and only logs
 * any failure there.
 */
package ru.selrinia.messenger.plugins;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import ru.selrinia.messenger.telecom.IncomingCallCoordinator;

/**
 * Управляет аудио-путём во время звонка.
 *
 * JS API:
 *   start({ speaker?: boolean })  → { active, mode, speaker, speakerPreferred }
 *   stop()                        → void
 *   setSpeaker({ speaker: bool }) → { active, mode, speaker, speakerPreferred }
 *
 * Маршрутизация (по приоритету):
 *   1. speaker=false → BT SCO → BLE-гарнитура → слуховой аппарат → проводная → USB-гарнитура → earpiece
 *   2. speaker=true  → speakerphone всегда
 *
 * Proximity wake-lock (PROXIMITY_SCREEN_OFF_WAKE_LOCK) прикладывается
 * только когда активен earpiece (speaker=false), чтобы экран гас у уха.
 * На устройствах, где уровень не поддержан, — пропускаем.
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    private static final String TAG = "CallAudio";

    /**
     * True between a successful start and the next teardown; it gates both the device callback's
     * re-routing and the proximity lock.
     */
    private boolean active = false;
    /**
     * The requested route, not the actual one: true asks for the built-in speaker, false for the
     * best private output. Teardown resets it to false.
     */
    private boolean speakerPreferred = false;
    /**
     * Created on the first acquire and reused across calls; it is not reference-counted, so one
     * release frees it however often it was acquired.
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Non-null only while registered, which lets registerDeviceCallback skip a second registration
     * on repeated start calls.
     */
    private AudioDeviceCallback deviceCallback;

    @PluginMethod
    public void start(PluginCall call) {
        try {
            AudioManager am = getAudioManager();
            if (am == null) {
                call.reject("AudioManager unavailable");
                return;
            }
            // A missing speaker value means earpiece-style routing here.
            speakerPreferred = call.getBoolean("speaker", false);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            applyRoute(am);
            registerDeviceCallback(am);
            // active is set after routing and before updateProximityLock, which reads it. A
            // repeated start does not register the callback again but still refreshes the route
            // and the lock.
            active = true;
            updateProximityLock();
            // Synchronise the native call session too.
            try {
                // Has its own try and catches Throwable, so a coordinator failure never rejects
                // the JS call.
                IncomingCallCoordinator.startCallSession(getContext(), speakerPreferred, false);
            } catch (Throwable t) {
                Log.w(TAG, "startCallSession failed", t);
            }
            call.resolve(routeState(am));
        } catch (Exception e) {
            Log.e(TAG, "Failed to start call audio", e);
            call.reject("Failed to start call audio: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // stopAudioRoute fetches its own AudioManager, and this method resolves even when no call
        // was active.
        stopAudioRoute();
        call.resolve();
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        try {
            AudioManager am = getAudioManager();
            if (am == null) {
                call.reject("AudioManager unavailable");
                return;
            }
            // Unlike start, a missing speaker value defaults to true here, so setSpeaker({})
            // switches to the speaker.
            speakerPreferred = call.getBoolean("speaker", true);
            applyRoute(am);
            // Forward the manual route switch to the native call session.
            try {
                IncomingCallCoordinator.setCallSpeaker(getContext(), speakerPreferred);
            } catch (Throwable t) {
                Log.w(TAG, "setCallSpeaker failed", t);
            }
            // The lock follows the new preference: switching to speaker releases it and switching
            // back re-acquires it. This only happens while active is true, so setSpeaker before
            // start routes audio without taking a lock.
            updateProximityLock();
            call.resolve(routeState(am));
        } catch (Exception e) {
            call.reject("Failed to set speaker: " + e.getMessage());
        }
    }

    /**
     * speaker reads AudioManager's real speakerphone state while speakerPreferred echoes the
     * request, so JS can see when the two differ.
     */
    private JSObject routeState(AudioManager am) {
        JSObject ret = new JSObject();
        ret.put("active", active);
        ret.put("mode", am.getMode());
        ret.put("speaker", am.isSpeakerphoneOn());
        ret.put("speakerPreferred", speakerPreferred);
        return ret;
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void applyRoute(AudioManager am) {
        // The communication-device API exists from Android 12 (S); earlier versions use the
        // deprecated speakerphone and SCO calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyRouteModern(am);
        } else {
            applyRouteLegacy(am);
        }
    }

    /**
     * Возвращает приоритет маршрутизации зависящий от speakerPreferred.
     * Если speaker → только SPEAKER. Иначе: BT → BLE → слуховой аппарат → WIRED → USB → EARPIECE.
     */
    private int[] routePriority() {
        if (speakerPreferred) {
            return new int[]{AudioDeviceInfo.TYPE_BUILTIN_SPEAKER};
        }
        // Order matters: applyRouteModern walks this array in the outer loop, so the earliest type
        // that is present wins.
        return new int[]{
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        };
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private void applyRouteModern(AudioManager am) {
        int[] priority = routePriority();
        List<AudioDeviceInfo> available = am.getAvailableCommunicationDevices();
        // Priority decides, not list order. With an earpiece and a wired headset both available
        // and speakerPreferred false, TYPE_WIRED_HEADSET is reached before TYPE_BUILTIN_EARPIECE
        // and is chosen.
        for (int type : priority) {
            for (AudioDeviceInfo device : available) {
                if (device.getType() == type) {
                    boolean ok = am.setCommunicationDevice(device);
                    // Speakerphone is kept in step with the chosen device: it is on only when the
                    // built-in speaker was picked.
                    am.setSpeakerphoneOn(type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    Log.d(TAG, "Route → type=" + type + " ok=" + ok + " (speakerPref=" + speakerPreferred + ")");
                    return;
                }
            }
        }
        // Fallback: сбросить communication device и выставить speakerphone по speakerPreferred
        am.clearCommunicationDevice();
        // Reached when no priority type is available, for example no built-in speaker listed while
        // speakerPreferred is true.
        am.setSpeakerphoneOn(speakerPreferred);
        Log.d(TAG, "Route → fallback (no preferred device found)");
    }

    @SuppressWarnings("deprecation")
    private void applyRouteLegacy(AudioManager am) {
        // The speaker route drops any SCO link first, so audio does not stay on the headset.
        if (speakerPreferred) {
            stopBluetoothSco(am);
            am.setSpeakerphoneOn(true);
            Log.d(TAG, "Legacy route → speaker");
            return;
        }
        am.setSpeakerphoneOn(false);
        // SCO starts only if an SCO output is listed and the platform reports SCO usable off call.
        // Otherwise, or if starting throws, speakerphone stays off and the system's own earpiece
        // or wired routing applies.
        if (hasBluetoothHeadset(am) && am.isBluetoothScoAvailableOffCall()) {
            try {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                Log.d(TAG, "Legacy route → bluetooth SCO");
                return;
            } catch (Exception e) {
                Log.w(TAG, "Legacy BT SCO failed", e);
            }
        }
        Log.d(TAG, "Legacy route → earpiece/wired");
    }

    @SuppressWarnings("deprecation")
    private boolean hasBluetoothHeadset(AudioManager am) {
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : outs) {
            if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void stopBluetoothSco(AudioManager am) {
        try {
            // SCO is touched only when it is on, so the speaker path and teardown can call this
            // unconditionally.
            if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        } catch (Exception e) {
            Log.w(TAG, "stopBluetoothSco failed", e);
        }
    }

    private void registerDeviceCallback(AudioManager am) {
        // unregisterDeviceCallback clears the field, which allows the next start to register
        // again.
        if (deviceCallback != null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Plug and unplug events re-run the full priority selection. For example,
                // connecting a wired headset mid-call moves audio off the earpiece. Events are
                // ignored once active is false.
                if (active) {
                    Log.d(TAG, "Audio devices added → re-apply route");
                    applyRoute(am);
                }
            }
            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (active) {
                    Log.d(TAG, "Audio devices removed → re-apply route");
                    applyRoute(am);
                }
            }
        };
        am.registerAudioDeviceCallback(deviceCallback, null);
    }

    private void unregisterDeviceCallback(AudioManager am) {
        if (deviceCallback == null) return;
        try {
            am.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception e) {
            Log.w(TAG, "unregisterAudioDeviceCallback failed", e);
        } finally {
            // Cleared in finally, so a failed unregister still lets a later start register anew.
            deviceCallback = null;
        }
    }

    private void updateProximityLock() {
        // Earpiece активен только когда call активен и speakerPreferred=false
        if (active && !speakerPreferred) {
            acquireProximityLock();
        } else {
            releaseProximityLock();
        }
    }

    private void acquireProximityLock() {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // Without this wake-lock level the call carries on with no screen-off at the ear.
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                Log.d(TAG, "Proximity screen-off wake lock not supported on this device");
                return;
            }
            if (proximityWakeLock == null) {
                proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cod1:call_proximity");
                proximityWakeLock.setReferenceCounted(false);
            }
            // The isHeld check stops repeated updateProximityLock calls from acquiring the lock
            // again.
            if (!proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
                Log.d(TAG, "Proximity wake lock acquired (earpiece call)");
            }
        } catch (Exception e) {
            Log.w(TAG, "acquireProximityLock failed", e);
        }
    }

    private void releaseProximityLock() {
        try {
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object leaves
                // the sensor, so the display does not light up against the ear.
                proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                Log.d(TAG, "Proximity wake lock released");
            }
        } catch (Exception e) {
            Log.w(TAG, "releaseProximityLock failed", e);
        }
    }

    private void stopAudioRoute() {
        // End the native call session too.
        try {
            // Runs before the active check, so stop reaches the coordinator whether or not this
            // plugin started audio.
            IncomingCallCoordinator.endCallSession();
        } catch (Throwable t) {
            Log.w(TAG, "endCallSession failed", t);
        }
        if (!active) return;
        releaseProximityLock();
        try {
            AudioManager am = getAudioManager();
            if (am != null) {
                // Unregistering comes before the route reset because active stays true until
                // finally. Without it, a device event during teardown would apply a route again.
                unregisterDeviceCallback(am);
                stopBluetoothSco(am);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to stop call audio", e);
        } finally {
            // finally resets both flags even if AudioManager calls throw, so the next start begins
            // from the earpiece preference.
            active = false;
            speakerPreferred = false;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the route, lock and listener when the plugin is destroyed without a JS stop.
        stopAudioRoute();
        super.handleOnDestroy();
    }
}
