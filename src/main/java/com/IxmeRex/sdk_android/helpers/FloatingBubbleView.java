package com.IxmeRex.sdk_android.helpers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.IxmeRex.sdk_android.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Movable on-screen Okami launcher: a ~48dp circle with the Okami logo,
 * pinned on top of the host {@link Activity} via a {@link WindowManager} window.
 *
 * <p>Drag to reposition (snaps to the nearest screen edge and persists its vertical
 * ratio in {@code okami_bubble} SharedPreferences). Tap fires
 * {@link OnBubbleTapListener#onBubbleTap()}. After ~3s of
 * inactivity it fades to ~40% alpha and slides ~45% of its width off the current
 * edge, leaving the logo peeking out; any interaction wakes it back up.</p>
 *
 * <p>At most one bubble is alive per host Activity via the internal registry keyed by
 * host Activity, so duplicate attach calls return the existing bubble.</p>
 */
public class FloatingBubbleView extends FrameLayout {
    private static final String TAG = "FloatingBubble";

    // ---- Tuning constants ----
    private static final int SIZE_DP = 48;
    private static final int EDGE_MARGIN_DP = 6;
    private static final long IDLE_DELAY_MS = 3000;
    private static final long ANIM_MS = 220;
    private static final float DIM_ALPHA = 0.4f;
    private static final float PEEK_RATIO = 0.45f;

    private static final String PREFS = "okami_bubble";
    private static final String KEY_EDGE = "edge";
    private static final String KEY_Y_RATIO = "y_ratio";

    // ---- Tap callback ----
    public interface OnBubbleTapListener {
        void onBubbleTap();
    }

    /**
     * Registry keyed by host Activity, holding at most one bubble per Activity. The bubble is held
     * weakly too, since it holds its Activity, so a destroyed Activity is never kept alive by it.
     */
    private static final Map<Activity, WeakReference<FloatingBubbleView>> REGISTRY = new WeakHashMap<>();

    private final WindowManager windowManager;
    private final View hostDecor;
    private final ImageView iconView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idleRunnable = this::dim;

    private final int touchSlop;
    private final int sizePx;
    private final int edgeMarginPx;

    private WindowManager.LayoutParams windowParams;
    private OnBubbleTapListener tapListener;
    private boolean addedToWindow;
    private boolean dragging;
    private boolean dimmed;

    // Position in host-window coordinates.
    private float posX, posY;

    private float downRawX, downRawY, startPosX, startPosY;

    // Current horizontal peek translation while dimmed (negative toward the left edge).
    private float peekX;

    private int edge; // 0 = left, 1 = right

    /**
     * Layout passes also run without a size change. Restoring only on a real resize, such as
     * rotation, avoids cancelling running animations and snapping the bubble back.
     */
    private final OnLayoutChangeListener hostLayoutListener = (v, l, t, r, b, ol, ot, onr, ob) -> {
        if ((r - l) != (onr - ol) || (b - t) != (ob - ot)) {
            restorePosition();
        }
    };

    private ValueAnimator snapAnimator;
    private ValueAnimator dimAnimator;

    /**
     * Adds a bubble to {@code activity}'s window, or returns the existing one for that
     * Activity (idempotent).
     *
     * @return the bubble, or null if the window cannot be injected.
     */
    public static FloatingBubbleView attach(Activity activity, OnBubbleTapListener tapListener) {
        FloatingBubbleView existing = find(activity);
        // An entry is reused only while still in the window; re-attaching swaps the tap listener
        // and makes the bubble visible again.
        if (existing != null && existing.addedToWindow) {
            existing.tapListener = tapListener;
            existing.setVisibility(VISIBLE);
            return existing;
        }

        if (activity.isFinishing() || activity.isDestroyed()) return null;
        // The decor has no window token until it is attached. This call returns null and posts a
        // retry, so the caller gets null even if a bubble appears later.
        IBinder token = activity.getWindow().getDecorView().getWindowToken();
        if (token == null) {
            // Window not attached yet; try again once it is.
            Log.w(TAG, "window token not ready, retrying");
            activity.getWindow().getDecorView().post(() -> attach(activity, tapListener));
            return null;
        }

        FloatingBubbleView bubble = new FloatingBubbleView(activity);
        bubble.tapListener = tapListener;

        // A panel window needs the host's token. NOT_TOUCH_MODAL sends touches outside the bubble
        // to the host, and NOT_FOCUSABLE keeps keys and the IME with the host.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                bubble.sizePx,
                bubble.sizePx,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.token = token;
        // TOP|START makes x and y offsets from the top-left, the same frame as posX and posY.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setTitle("OkamiBubble");
        // Match the host window's system-UI mode (e.g. edge-to-edge).
        bubble.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        bubble.windowParams = lp;

        try {
            // addView can throw, for example on a stale token. The bubble is then neither marked
            // added nor registered, and null is returned.
            bubble.windowManager.addView(bubble, lp);
            bubble.addedToWindow = true;
            REGISTRY.put(activity, new WeakReference<>(bubble));
            Log.d(TAG, "attached");
            return bubble;
        } catch (Exception e) {
            // Fail silently rather than crash.
            Log.e(TAG, "addView failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes the bubble from {@code activity}'s window, if any.
     */
    public static void detach(Activity activity) {
        WeakReference<FloatingBubbleView> entry = REGISTRY.remove(activity);
        FloatingBubbleView view = entry == null ? null : entry.get();
        if (view != null) {
            view.removeFromWindow();
        }
    }

    /**
     * @return current bubble for {@code activity}, or null.
     */
    public static FloatingBubbleView find(Activity activity) {
        WeakReference<FloatingBubbleView> entry = REGISTRY.get(activity);
        return entry == null ? null : entry.get();
    }

    public FloatingBubbleView(Activity activity) {
        super(activity);
        this.windowManager = activity.getWindowManager();
        this.hostDecor = activity.getWindow().getDecorView();

        ViewConfiguration vc = ViewConfiguration.get(activity);
        this.touchSlop = vc.getScaledTouchSlop();
        this.sizePx = dp(SIZE_DP);
        this.edgeMarginPx = dp(EDGE_MARGIN_DP);

        // Drop shadow via elevation + an oval View outline so it reads as a circle.
        setElevation(dp(6));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(false); // logo is translucent; render whole circle
        setClickable(true);
        setFocusable(false);
        setContentDescription(activity.getString(R.string.BUBBLE_CONTENT_DESC));

        this.iconView = new ImageView(activity);
        iconView.setImageResource(R.drawable.ic_bubble_okami);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // edge is read before the first layout so peekOffset points at the right side.
        this.edge = prefs.getInt(KEY_EDGE, 0);
    }

    /**
     * Swap the idle logo by pointing the ImageView at a new drawable resource.
     */
    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    // =========================================================================
    //  View lifecycle
    // =========================================================================
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hostDecor.addOnLayoutChangeListener(hostLayoutListener);
        restorePosition();
        scheduleIdle();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the idle timer, animators and host listener so a detached bubble does no more
        // work.
        handler.removeCallbacks(idleRunnable);
        cancelAnimators();
        hostDecor.removeOnLayoutChangeListener(hostLayoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Removes this bubble from the window manager if it is still added.
     */
    private void removeFromWindow() {
        if (!addedToWindow) return;
        // The flag is cleared first so apply() stops updating, and a second call does nothing.
        addedToWindow = false;
        try {
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            Log.w(TAG, "removeView failed: " + e.getMessage());
        }
    }

    // =========================================================================
    //  Touch / drag / tap
    // =========================================================================
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the bubble's own window moves during the
                // drag; view-relative coordinates would shift with it.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startPosX = posX;
                startPosY = posY;
                dragging = false;
                // Stops the idle timer and any snap or dim so the drag starts from the current
                // spot, then restores full alpha and slides back out.
                handler.removeCallbacks(idleRunnable);
                cancelAnimators();
                iconView.setPressed(true);
                wake();
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Dragging starts only after moving past touchSlop; smaller movement still counts
                // as a tap.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    posX = clampX(startPosX + dx);
                    posY = clampY(startPosY + dy);
                    apply();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                iconView.setPressed(false);
                if (!dragging) {
                    performClick();
                } else {
                    snapToEdge();
                }
                // The gesture is over, so the bubble can dim again once idle.
                dragging = false;
                scheduleIdle();
                return true;

            // A cancelled gesture never fires the tap; it only snaps if a drag had started.
            case MotionEvent.ACTION_CANCEL:
                iconView.setPressed(false);
                if (dragging) {
                    snapToEdge();
                }
                dragging = false;
                scheduleIdle();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (tapListener != null) {
            tapListener.onBubbleTap();
        }
        return true;
    }

    // =========================================================================
    //  Geometry / clamping
    // =========================================================================
    private int hostW() {
        return hostDecor.getWidth();
    }

    private int hostH() {
        return hostDecor.getHeight();
    }

    private float clampX(float x) {
        // Keep the bubble inside the host, edgeMargin away from both sides.
        int max = Math.max(0, hostW() - sizePx - edgeMarginPx);
        return Math.max(edgeMarginPx, Math.min(x, max));
    }

    private float clampY(float y) {
        int max = Math.max(0, hostH() - sizePx - edgeMarginPx);
        return Math.max(edgeMarginPx, Math.min(y, max));
    }

    private void apply() {
        if (!addedToWindow || windowParams == null) return;
        // peekX moves the whole view partially offscreen to the left/right edge.
        windowParams.x = Math.round(posX + peekX);
        windowParams.y = Math.round(posY);
        try {
            windowManager.updateViewLayout(this, windowParams);
        } catch (Exception e) {
            Log.w(TAG, "updateViewLayout failed: " + e.getMessage());
        }
    }

    /**
     * Re-derive x from edge and y from saved ratio. Runs on attach and on host resize.
     */
    private void restorePosition() {
        int w, h;
        // An unmeasured host has size 0. The restore is skipped and happens once the layout
        // listener sees the real size.
        if ((w = hostW()) == 0 || (h = hostH()) == 0) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        edge = prefs.getInt(KEY_EDGE, 0);
        // Only edge and the y ratio are saved, so the position adapts to a new host size. Example:
        // ratio 0.35, h 2000, size 144 gives y 649.6 before clamping.
        float yRatio = prefs.getFloat(KEY_Y_RATIO, 0.35f);

        cancelAnimators();
        posX = (edge == 0) ? edgeMarginPx : (w - sizePx - edgeMarginPx);
        posY = clampY(yRatio * (h - sizePx));
        // A dimmed bubble keeps its peek offset after re-layout.
        peekX = dimmed ? peekOffset() : 0f;
        apply();
    }

    // =========================================================================
    //  Snap to nearest horizontal edge
    // =========================================================================
    private void snapToEdge() {
        int w = hostW();
        if (w == 0) return;

        float centerX = posX + sizePx / 2f;
        // The bubble goes to the side holding its center; a center exactly at mid-width goes
        // right.
        edge = (centerX < w / 2f) ? 0 : 1;
        float targetX = (edge == 0) ? edgeMarginPx : (w - sizePx - edgeMarginPx);

        float startX = posX;
        cancelSnap();
        snapAnimator = ValueAnimator.ofFloat(0f, 1f);
        snapAnimator.setDuration(ANIM_MS);
        snapAnimator.setInterpolator(new DecelerateInterpolator());
        snapAnimator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            posX = startX + (targetX - startX) * t;
            apply();
        });
        snapAnimator.start();

        // Saved as soon as the snap starts, with the target edge; posY does not change during the
        // snap.
        savePosition();
    }

    private void savePosition() {
        int h = hostH();
        // A host no taller than the bubble would give a zero or negative divisor, so the default
        // 0.35 is stored.
        float ratio = (h > sizePx) ? (posY / (h - sizePx)) : 0.35f;
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_EDGE, edge)
                .putFloat(KEY_Y_RATIO, ratio)
                .apply();
    }

    // =========================================================================
    //  Idle dim / wake
    // =========================================================================
    private void scheduleIdle() {
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, IDLE_DELAY_MS);
    }

    private void dim() {
        // Skipped if already dimmed or while dragging is set.
        if (dimmed || dragging) return;
        dimmed = true;
        // Starts from the current alpha and peek so an interrupted animation continues without a
        // jump.
        animateDim(getAlpha(), DIM_ALPHA, peekX, peekOffset());
    }

    private void wake() {
        // Nothing to do when already fully awake and not peeking.
        if (!dimmed && getAlpha() >= 1f && peekX == 0f) return;
        dimmed = false;
        animateDim(getAlpha(), 1f, peekX, 0f);
    }

    private void animateDim(float fromAlpha, float toAlpha, float fromPeek, float toPeek) {
        // Only one dim animator runs, so two never compete over alpha and peekX.
        cancelDim();
        dimAnimator = ValueAnimator.ofFloat(0f, 1f);
        dimAnimator.setDuration(ANIM_MS);
        dimAnimator.setInterpolator(new DecelerateInterpolator());
        dimAnimator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            setAlpha(fromAlpha + (toAlpha - fromAlpha) * t);
            peekX = fromPeek + (toPeek - fromPeek) * t;
            apply();
        });
        dimAnimator.start();
    }

    private void cancelSnap() {
        if (snapAnimator != null) {
            snapAnimator.cancel();
            snapAnimator = null;
        }
    }

    private void cancelDim() {
        if (dimAnimator != null) {
            dimAnimator.cancel();
            dimAnimator = null;
        }
    }

    private void cancelAnimators() {
        cancelSnap();
        cancelDim();
    }

    /**
     * Example: 48dp at density 3.0 gives 144px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    private float peekOffset() {
        // Positive peekX moves view right; at the right edge we push it right (+), at
        // the left edge we push it left (-). posX is the full-sized docked coordinate,
        // so add peekX to slide it partly offscreen while still anchored/draggable.
        float off = sizePx * PEEK_RATIO;
        // Example: 144px size slides 64.8px past the docked edge, left for edge 0 and right for
        // edge 1.
        return (edge == 0) ? -off : off;
    }
}
