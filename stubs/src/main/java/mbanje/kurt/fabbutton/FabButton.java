// Stand-in for mbanje.kurt.fabbutton.FabButton (the FabButton library, not served by any registry
// reachable here). Only the members the app calls: a round button with a colour, a start and an
// end icon, and a busy ring shown around it while showProgress(true).
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class FabButton extends FrameLayout {

    private final ImageView iconView;
    private final ProgressBar progressBar;
    private final GradientDrawable circle = new GradientDrawable();
    private Drawable icon;
    private Drawable endIcon;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.DKGRAY);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setBackground(circle);
        int inset = (int) (6 * context.getResources().getDisplayMetrics().density);
        LayoutParams iconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        iconParams.setMargins(inset, inset, inset, inset);
        addView(iconView, iconParams);
    }

    /** Fill colour of the round button. */
    public void setColor(int color) {
        circle.setColor(color);
        iconView.invalidate();
    }

    /** Icon shown normally, and the one for a completed progress (may be null; kept, not shown here). */
    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        iconView.setImageDrawable(icon);
    }

    /** Shows or hides the busy ring around the button. */
    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
    }

    /** Puts the start icon back, e.g. after the end icon was shown. */
    public void resetIcon() {
        iconView.setImageDrawable(icon);
    }
}
