package ru.selrinia.messenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.selrinia.messenger.CallStateGuard;
import ru.selrinia.messenger.services.CallForegroundService;

/**
 * Receives the reject button of the incoming call notification and rejects the call in the
 * background, the same way the call screen does.
 */
public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CallForegroundService.ACTION_REJECT_CALL.equals(intent.getAction())) {
            return;
        }
        // The call is marked ended before the service is told, so a late screen or intent for
        // this call closes itself at once.
        CallStateGuard.markEnded(intent);
        CallForegroundService.startAction(context, intent, CallForegroundService.ACTION_REJECT_CALL);
    }
}
