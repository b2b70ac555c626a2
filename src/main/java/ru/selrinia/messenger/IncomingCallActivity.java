/*
 * Shows a full-screen incoming-call screen over the lock screen and sends the user's choice on. In
 * onCreate and onNewIntent the intent is checked first: if the call has already ended, or the
 * intent carries an answer, reject or direct-to-app request, the activity hands off and finishes
 * without drawing anything. Otherwise it shows the caller name, call type, an initial letter and
 * an avatar photo, which may be loaded on a background thread. Between onResume and onPause it
 * listens for a dismiss broadcast and runs two staggered pulse rings. Answer forwards the intent's
 * extras to MainActivity; reject marks the call ended and passes it to CallForegroundService.
 */
package ru.selrinia.messenger;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ru.selrinia.messenger.plugins.CallActionPlugin;
import ru.selrinia.messenger.services.CallForegroundService;

public class IncomingCallActivity extends Activity {

    private static final int PULSE_DURATION_MS = 2400;
    /**
     * Half a cycle (2400 / 2 = 1200 ms), so the second ring starts midway through the first and
     * the two rings stay evenly spaced.
     */
    private static final int PULSE_STAGGER_MS = PULSE_DURATION_MS / 2;
    private static final float PULSE_SCALE_MIN = 0.88f;
    private static final float PULSE_SCALE_MAX = 1.38f;

    private TextView incomingCallAvatar;
    private ImageView incomingCallAvatarImage;
    private ImageView incomingCallBackdrop;
    private View incomingCallScrim;
    private TextView incomingCallName;
    private TextView incomingCallType;
    private View incomingCallPulse1;
    private View incomingCallPulse2;
    private ValueAnimator pulseAnim1;
    private ValueAnimator pulseAnim2;

    /**
     * Holds the avatar URL of the latest render. A background download is shown only if its URL
     * still matches, so an older download that ends after a newer intent is dropped.
     */
    private volatile String avatarRequestUrl;
    /**
     * Registered only while the activity is resumed. On any matching broadcast it clears the call
     * notification and closes the screen.
     */
    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallActionPlugin.cancelCallNotification(IncomingCallActivity.this);
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The call may have ended while the screen was in the background. Returning here means no
        // receiver is registered and no animation starts for a finished call.
        if (CallStateGuard.isRecentlyEnded(getIntent())) {
            CallActionPlugin.cancelCallNotification(this);
            finish();
            return;
        }
        IntentFilter filter = new IntentFilter(CallForegroundService.ACTION_DISMISS_INCOMING_ACTIVITY);
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, filter);
        }
        startPulse();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, which happens when onResume
        // returned early; that exception is swallowed.
        try {
            unregisterReceiver(dismissReceiver);
        } catch (Exception ignored) {
        }
        stopPulse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requestWindowFeature fails once content has been
        // added.
        configureWindow();
        // When this returns true the activity has already finished or handed off, so the layout is
        // never inflated and the view fields stay null.
        if (routeImmediateNotificationAction()) {
            return;
        }
        setContentView(R.layout.activity_incoming_call);
        bindViews();
        renderCallUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so routing, rendering and the reject path all read the new
        // call's extras rather than the launch intent's.
        setIntent(intent);
        if (routeImmediateNotificationAction()) {
            return;
        }
        renderCallUi();
    }

    private void bindViews() {
        incomingCallName = findViewById(R.id.incomingCallName);
        incomingCallType = findViewById(R.id.incomingCallType);
        incomingCallAvatar = findViewById(R.id.incomingCallAvatar);
        incomingCallAvatarImage = findViewById(R.id.incomingCallAvatarImage);
        incomingCallBackdrop = findViewById(R.id.incomingCallBackdrop);
        incomingCallScrim = findViewById(R.id.incomingCallScrim);
        incomingCallPulse1 = findViewById(R.id.incomingCallPulse1);
        incomingCallPulse2 = findViewById(R.id.incomingCallPulse2);

        ImageButton btnReject = findViewById(R.id.incomingCallReject);
        ImageButton btnAnswer = findViewById(R.id.incomingCallAnswer);

        // Reject is handled here without opening the app; answer always goes through MainActivity.
        btnReject.setOnClickListener(v -> rejectCallInBackground());
        btnAnswer.setOnClickListener(v -> openMainActivity("answer"));
    }

    /**
     * Returns true once it has acted, and the caller must then skip rendering. The checks run in
     * order: call already ended, answer action, reject action, then the direct_to_app extra. For
     * that last case a missing call_action becomes "show"; for example, direct_to_app=true with no
     * call_action opens MainActivity with the show action.
     */
    private boolean routeImmediateNotificationAction() {
        if (CallStateGuard.isRecentlyEnded(getIntent())) {
            CallActionPlugin.cancelCallNotification(this);
            finish();
            return true;
        }
        String action = getIntent().getAction();
        if (CallForegroundService.ACTION_ANSWER_CALL.equals(action)) {
            openMainActivity("answer");
            return true;
        }
        if (CallForegroundService.ACTION_REJECT_CALL.equals(action)) {
            rejectCallInBackground();
            return true;
        }
        if (getIntent().getBooleanExtra("direct_to_app", false)) {
            String callAction = getIntent().getStringExtra("call_action");
            openMainActivity(callAction == null ? "show" : callAction);
            return true;
        }
        return false;
    }

    private void configureWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 27 and later the activity methods are used as well; the window flags below are
        // added on every version, and FLAG_KEEP_SCREEN_ON keeps the display on while the screen is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }

    private void renderCallUi() {
        if (CallStateGuard.isRecentlyEnded(getIntent())) {
            CallActionPlugin.cancelCallNotification(this);
            finish();
            return;
        }
        // Binds the views if they have not been bound yet.
        if (incomingCallName == null) {
            bindViews();
        }

        String callerName = getIntent().getStringExtra("caller_name");
        // A null or blank name is replaced by a fixed fallback, and the avatar letter is taken
        // from the result.
        if (callerName == null || callerName.trim().isEmpty()) {
            callerName = "Пользователь";
        }
        String withVideo = getIntent().getStringExtra("with_video");
        // with_video is a string extra: "true" in any letter case means video, while null or any
        // other value such as "1" means audio.
        boolean isVideo = "true".equalsIgnoreCase(withVideo);

        incomingCallName.setText(callerName);
        incomingCallType.setText(isVideo ? getString(R.string.incoming_call_video) : getString(R.string.incoming_call_audio));

        incomingCallAvatar.setText(getAvatarLetter(callerName));
        // The photo views are hidden and cleared before each render, so a picture from a previous
        // intent cannot remain. They reappear only in showAvatarPhoto.
        if (incomingCallAvatarImage != null) {
            incomingCallAvatarImage.setVisibility(View.GONE);
            incomingCallAvatarImage.setImageDrawable(null);
        }
        hideAvatarBackdrop();

        String callerAvatar = getIntent().getStringExtra("caller_avatar");
        if (callerAvatar != null && !callerAvatar.trim().isEmpty()) {
            loadAvatar(callerAvatar.trim());
        } else {
            // Clearing the URL makes any download still running for an earlier intent fail the URL
            // check in loadAvatar.
            avatarRequestUrl = null;
        }
    }

    /**
     * Returns the first character of the trimmed name in upper case, so " anna" gives "A"; a blank
     * name gives "?".
     */
    private String getAvatarLetter(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        return trimmed.substring(0, 1).toUpperCase();
    }

    /**
     * A cache hit is shown at once on the UI thread. Otherwise a new thread downloads the image
     * into AvatarCache, reads it back and posts the result to the UI thread.
     */
    private void loadAvatar(String url) {
        avatarRequestUrl = url;
        Bitmap cached = AvatarCache.getBitmap(this, url);
        if (cached != null) {
            showAvatarPhoto(cached);
            return;
        }
        new Thread(() -> {
            AvatarCache.downloadToCache(this, url);
            final Bitmap bitmap = AvatarCache.getBitmap(this, url);
            runOnUiThread(() -> {
                // The result is dropped if the activity is closing, if a newer URL has been
                // requested since, or if no bitmap could be read.
                if (isFinishing() || isDestroyed() || url == null || !url.equals(avatarRequestUrl) || bitmap == null) {
                    return;
                }
                showAvatarPhoto(bitmap);
            });
        }).start();
    }

    /**
     * The circular crop goes into the avatar image, and the full bitmap into the backdrop,
     * together with the scrim. The backdrop is blurred by a radius of 60 on API 31 and later and
     * left unblurred on older versions.
     */
    private void showAvatarPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap circular = toCircle(bitmap);
        if (circular != null && incomingCallAvatarImage != null) {
            incomingCallAvatarImage.setImageBitmap(circular);
            incomingCallAvatarImage.setVisibility(View.VISIBLE);
        }
        if (incomingCallBackdrop != null) {
            incomingCallBackdrop.setImageBitmap(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                incomingCallBackdrop.setRenderEffect(
                        RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP)
                );
            }
            incomingCallBackdrop.setVisibility(View.VISIBLE);
        }
        if (incomingCallScrim != null) {
            incomingCallScrim.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes the backdrop part of showAvatarPhoto, including its blur effect.
     */
    private void hideAvatarBackdrop() {
        if (incomingCallBackdrop != null) {
            incomingCallBackdrop.setVisibility(View.GONE);
            incomingCallBackdrop.setImageDrawable(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                incomingCallBackdrop.setRenderEffect(null);
            }
        }
        if (incomingCallScrim != null) {
            incomingCallScrim.setVisibility(View.GONE);
        }
    }

    /**
     * Animators are created lazily: ring 1 starts at once and ring 2 after 1200 ms. The isStarted
     * checks keep a running animator from restarting. If the ring views were never bound, nothing
     * happens.
     */
    private void startPulse() {
        if (pulseAnim1 == null && incomingCallPulse1 != null) {
            pulseAnim1 = createPulseAnimator(incomingCallPulse1, 0L);
        }
        if (pulseAnim2 == null && incomingCallPulse2 != null) {
            pulseAnim2 = createPulseAnimator(incomingCallPulse2, PULSE_STAGGER_MS);
        }
        if (pulseAnim1 != null && !pulseAnim1.isStarted()) {
            pulseAnim1.start();
        }
        if (pulseAnim2 != null && !pulseAnim2.isStarted()) {
            pulseAnim2.start();
        }
    }

    /**
     * Nulling the animators makes the next startPulse build fresh ones, so the stagger delay
     * applies again after each resume. Setting alpha to 0 hides the rings while paused.
     */
    private void stopPulse() {
        if (pulseAnim1 != null) {
            pulseAnim1.cancel();
            pulseAnim1 = null;
        }
        if (pulseAnim2 != null) {
            pulseAnim2.cancel();
            pulseAnim2 = null;
        }
        if (incomingCallPulse1 != null) {
            incomingCallPulse1.setAlpha(0f);
        }
        if (incomingCallPulse2 != null) {
            incomingCallPulse2.setAlpha(0f);
        }
    }

    /**
     * Progress runs from 0 to 1 with deceleration and repeats forever. The start delay applies
     * only to the first run. Scale is 0.88 + 0.5 × progress and alpha is 0.75 × (1 − progress); at
     * progress 0.5 the scale is 1.13 and alpha is 0.375, so each ring grows as it fades.
     */
    private ValueAnimator createPulseAnimator(View ring, long startDelay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            float scale = PULSE_SCALE_MIN + (PULSE_SCALE_MAX - PULSE_SCALE_MIN) * progress;
            ring.setScaleX(scale);
            ring.setScaleY(scale);
            ring.setAlpha((1f - progress) * 0.75f);
        });
        return animator;
    }

    /**
     * Crops the centred square on the shorter side; a 200×300 bitmap gives size 200 with x = 0 and
     * y = 50. It then paints that square through a shader as a circle of radius 100, leaving the
     * corners transparent. Returns null if either dimension is zero.
     */
    private Bitmap toCircle(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        if (size <= 0) return null;
        int x = (src.getWidth() - size) / 2;
        int y = (src.getHeight() - size) / 2;
        Bitmap cropped = Bitmap.createBitmap(src, x, y, size, size);
        Bitmap circular = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circular);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return circular;
    }

    private void rejectCallInBackground() {
        // Marks the call ended first, so any later resume or new intent for this call finishes at
        // once.
        CallStateGuard.markEnded(getIntent());
        // Copies the current intent, keeping its extras, and changes only the action before
        // handing it to the service.
        Intent action = new Intent(getIntent());
        action.setAction(CallForegroundService.ACTION_REJECT_CALL);
        CallForegroundService.startAction(this, action, CallForegroundService.ACTION_REJECT_CALL);
        finish();
    }

    /**
     * "answer" and "reject" map to their actions; any other value maps to the show action.
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front with the new intent.
     * All current extras are copied, then type and call_action are overwritten.
     */
    private void openMainActivity(String callAction) {
        Intent i = new Intent(this, MainActivity.class);
        if ("answer".equals(callAction)) {
            i.setAction(CallForegroundService.ACTION_ANSWER_CALL);
        } else if ("reject".equals(callAction)) {
            i.setAction(CallForegroundService.ACTION_REJECT_CALL);
        } else {
            i.setAction(CallForegroundService.ACTION_SHOW_CALL);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (getIntent().getExtras() != null) {
            i.putExtras(getIntent().getExtras());
        }
        i.putExtra("type", "incoming_call");
        i.putExtra("call_action", callAction);
        // On answer, the notification is cleared and the service is told the call was answered
        // before MainActivity starts.
        if ("answer".equals(callAction)) {
            CallActionPlugin.cancelCallNotification(this);
            CallForegroundService.markAnswered(this);
        }
        startActivity(i);
        finish();
    }
}
