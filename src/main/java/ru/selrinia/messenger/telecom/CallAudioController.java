/*
 * Routes call audio through AudioManager using static state shared by all callers. start switches
 * to communication mode once, registers a device listener and applies the route. setSpeaker
 * changes the preference and re-applies the route, and it starts a session if none is active. stop
 * undoes these steps and returns to normal mode. applyRoute uses the communication-device API on
 * Android 12 (S) and later, and speakerphone plus Bluetooth SCO calls before that. The listener
 * re-applies the route whenever devices appear or disappear during a session.
 */
package ru.selrinia.messenger.telecom;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

import ru.selrinia.messenger.VoipCallFlow;

/**
 * Маршрутизация звука звонка через {@link AudioManager}: спикер, гарнитура или динамик у уха.
 */
public final class CallAudioController {

    private static final String TAG = "CallAudioController";

    /**
     * True between start and stop. It makes the mode switch and registration happen once, and it
     * makes stop a no-op when nothing was started.
     */
    private static boolean active;
    private static boolean speakerPreferred;

    /**
     * Non-null only while registered, so each session registers at most one listener.
     */
    private static AudioDeviceCallback deviceCallback;

    private CallAudioController() {}

    public static synchronized void start(Context context, boolean preferSpeaker) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            VoipCallFlow.warn("call_audio", "AudioManager unavailable — cannot start route");
            return;
        }
        // Stored before the active check, so a repeated start on a live session still changes the
        // route.
        speakerPreferred = preferSpeaker;
        if (!active) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            registerDeviceCallback(context, am);
            active = true;
            VoipCallFlow.log("call_audio", "AudioManager IN_COMMUNICATION started (speaker=" + preferSpeaker + ")");
        }
        applyRoute(am);
    }

    /** Переключить спикер во время звонка (режим остаётся IN_COMMUNICATION). */
    public static synchronized void setSpeaker(Context context, boolean speaker) {
        AudioManager am = getAudioManager(context);
        if (am == null) {
            return;
        }
        speakerPreferred = speaker;
        // With no session yet, start does the mode switch and registration. Calling the
        // synchronized start from here works because Java monitors are reentrant.
        if (!active) {
            start(context, speaker);
            return;
        }
        applyRoute(am);
        VoipCallFlow.log("call_audio", "route updated speaker=" + speaker);
    }

    public static synchronized void stop(Context context) {
        if (!active) {
            return;
        }
        AudioManager am = getAudioManager(context);
        if (am != null) {
            // The listener is removed first, so a device change during teardown cannot re-apply a
            // route. An exception from any step skips the steps after it and is only logged.
            try {
                unregisterDeviceCallback(am);
                stopBluetoothSco(am);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                }
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w(TAG, "stop failed", e);
            }
        }
        // Reset even when AudioManager was missing or teardown threw, so the next start repeats
        // the mode switch and registration.
        active = false;
        speakerPreferred = false;
        VoipCallFlow.log("call_audio", "AudioManager route stopped → NORMAL");
    }

    private static AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static void applyRoute(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            applyRouteModern(am);
        } else {
            //noinspection deprecation
            applyRouteLegacy(am);
        }
    }

    /** Приоритет аудиоустройств для VoIP (долгий список = fallback). */
    private static int[] routePriority() {
        // Order matters because applyRouteModern takes the first type here that any available
        // device matches. Example: with no speaker preference and only a wired headset and the
        // earpiece available, the Bluetooth types match nothing and the wired headset wins.
        if (speakerPreferred) {
            return new int[]{AudioDeviceInfo.TYPE_BUILTIN_SPEAKER};
        }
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

    private static void applyRouteModern(AudioManager am) {
        int[] prefs = routePriority();
        List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
        boolean routed = false;
        for (int type : prefs) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == type) {
                    boolean ok = am.setCommunicationDevice(device);
                    // Speakerphone is on only when the chosen device is the built-in speaker, so
                    // moving to a headset turns it off.
                    am.setSpeakerphoneOn(type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                    Log.d(TAG, "Route → type=" + type + " ok=" + ok + " (speakerPref=" + speakerPreferred + ")");
                    routed = true;
                    break;
                }
            }
            if (routed) {
                break;
            }
        }
        // Reached when no listed type is available, for example when the speaker is preferred but
        // not offered as a communication device. Speakerphone then follows the preference.
        if (!routed) {
            am.clearCommunicationDevice();
            am.setSpeakerphoneOn(speakerPreferred);
            Log.d(TAG, "Route → fallback (no preferred device)");
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyRouteLegacy(AudioManager am) {
        // The speaker preference overrides Bluetooth, so SCO is shut before the speakerphone is
        // enabled.
        if (speakerPreferred) {
            stopBluetoothSco(am);
            am.setSpeakerphoneOn(true);
            return;
        }
        am.setSpeakerphoneOn(false);
        // SCO starts only if a SCO output exists and the platform reports SCO usable off-call.
        // Otherwise the default route is kept, with speakerphone off.
        if (hasBluetoothHeadset(am) && am.isBluetoothScoAvailableOffCall()) {
            try {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } catch (Exception e) {
                Log.w(TAG, "Legacy BT SCO failed", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean hasBluetoothHeadset(AudioManager am) {
        AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static void stopBluetoothSco(AudioManager am) {
        try {
            if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        } catch (Exception e) {
            Log.w(TAG, "stopBluetoothSco failed", e);
        }
    }

    private static void registerDeviceCallback(Context context, AudioManager am) {
        if (deviceCallback != null) {
            return;
        }
        // The listener uses the AudioManager from start and checks active when each event arrives,
        // so events after stop change nothing.
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                if (active) {
                    applyRoute(am);
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                if (active) {
                    applyRoute(am);
                }
            }
        };
        am.registerAudioDeviceCallback(deviceCallback, null);
    }

    private static void unregisterDeviceCallback(AudioManager am) {
        if (deviceCallback == null) {
            return;
        }
        try {
            am.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception e) {
            Log.w(TAG, "unregisterAudioDeviceCallback failed", e);
        } finally {
            // Cleared even if unregistering throws, so the next start registers a new listener.
            deviceCallback = null;
        }
    }
}
