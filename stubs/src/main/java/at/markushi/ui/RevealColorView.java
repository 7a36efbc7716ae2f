// Stand-in for at.markushi.ui.RevealColorView (the markushi android-ui library, not served by any
// registry reachable here). Only the members the app calls: reveal() grows a filled circle of a
// colour from a point, hide() shrinks it back, each over the given duration.
package at.markushi.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RevealColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;
    private ValueAnimator animator;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills the view with the colour, growing a circle at (x, y) from startRadius until it covers
     * the whole view.
     */
    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener) {
        float endRadius = farthestCorner(x, y);
        animate(x, y, color, startRadius, endRadius, duration, listener);
    }

    /**
     * Shrinks the circle at (x, y) down to endRadius.
     */
    public void hide(int x, int y, int color, int endRadius, long duration, Animator.AnimatorListener listener) {
        float startRadius = farthestCorner(x, y);
        animate(x, y, color, startRadius, endRadius, duration, listener);
    }

    private void animate(int x, int y, int color, float from, float to, long duration, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        centerX = x;
        centerY = y;
        paint.setColor(color);
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private float farthestCorner(int x, int y) {
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.hypot(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
