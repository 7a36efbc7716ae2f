package com.allara.teamwork.notification;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets a view be swiped away to the left, right or top. While the finger moves
 * the view follows it and fades; on release past half the view's size (or on a fling) the view
 * slides out and the callback gets onSwipe with the direction, then onDismissed. A swipe down slides
 * the view back and reports SWIPE_DOWN. A long press, when enabled, reports LONG_PRESS. Taps are
 * left to the view, so its click listener still works.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    public static final int SWIPE_LEFT = 0;
    public static final int SWIPE_RIGHT = 1;
    public static final int SWIPE_UP = 2;
    public static final int SWIPE_DOWN = 3;
    public static final int LONG_PRESS = 4;

    public interface Callback {
        /**
         * @param view        the swiped view
         * @param token       the token given to the listener
         * @param whichButton SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UP, SWIPE_DOWN or LONG_PRESS
         */
        void onSwipe(View view, Object token, int whichButton);

        /** Called after the view has slid out. */
        void onDismissed();

        boolean isSwipeEnabled();

        boolean isLongPressEnabled();
    }

    private final View view;
    private final Object token;
    private final Callback callback;

    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swipingHorizontal;
    private boolean swipingVertical;
    private boolean longPressed;
    private VelocityTracker velocityTracker;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            callback.onSwipe(view, token, LONG_PRESS);
        }
    };

    public SwipeDismissListener(View view, Object token, Callback callback) {
        this.view = view;
        this.token = token;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!callback.isSwipeEnabled() && !callback.isLongPressEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                swipingHorizontal = false;
                swipingVertical = false;
                longPressed = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                if (callback.isLongPressEnabled()) {
                    view.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                if (!swipingHorizontal && !swipingVertical && callback.isSwipeEnabled()) {
                    if (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY)) {
                        swipingHorizontal = true;
                    } else if (Math.abs(deltaY) > slop) {
                        swipingVertical = true;
                    }
                    if (swipingHorizontal || swipingVertical) {
                        view.removeCallbacks(longPressRunnable);
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // Cancel the view's own press handling, so no click follows the swipe.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }
                if (swipingHorizontal) {
                    view.setTranslationX(deltaX);
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / view.getWidth())));
                    return true;
                }
                if (swipingVertical) {
                    // Upwards the view follows the finger; downwards it only moves a little.
                    view.setTranslationY(deltaY < 0 ? deltaY : deltaY / 4f);
                    if (deltaY < 0) {
                        view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaY) / view.getHeight())));
                    }
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                view.removeCallbacks(longPressRunnable);
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float velocityY = velocityTracker.getYVelocity();
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                boolean handled = swipingHorizontal || swipingVertical || longPressed;

                if (swipingHorizontal) {
                    boolean dismiss = Math.abs(deltaX) > view.getWidth() / 2f
                            || (Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) > Math.abs(velocityY)
                                && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        boolean right = deltaX > 0;
                        slideOut(right ? view.getWidth() : -view.getWidth(), 0, right ? SWIPE_RIGHT : SWIPE_LEFT);
                    } else {
                        slideBack();
                    }
                } else if (swipingVertical) {
                    if (deltaY < 0 && (Math.abs(deltaY) > view.getHeight() / 2f
                            || (velocityY <= -minFlingVelocity))) {
                        slideOut(0, -view.getHeight(), SWIPE_UP);
                    } else if (deltaY > 0) {
                        slideBack();
                        callback.onSwipe(view, token, SWIPE_DOWN);
                    } else {
                        slideBack();
                    }
                }
                reset();
                return handled;
            }

            case MotionEvent.ACTION_CANCEL: {
                view.removeCallbacks(longPressRunnable);
                if (velocityTracker == null) {
                    return false;
                }
                boolean handled = swipingHorizontal || swipingVertical;
                if (handled) {
                    slideBack();
                }
                reset();
                return handled;
            }

            default:
                return false;
        }
    }

    private void slideOut(float toX, float toY, final int direction) {
        view.animate()
                .translationX(toX)
                .translationY(toY)
                .alpha(0f)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        callback.onSwipe(view, token, direction);
                        callback.onDismissed();
                    }
                });
    }

    private void slideBack() {
        view.animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(animationTime)
                .setListener(null);
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swipingHorizontal = false;
        swipingVertical = false;
        longPressed = false;
    }
}
