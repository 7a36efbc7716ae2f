/*
 * Binds a WorkRequest row in a RecyclerView: a title, a relative creation date and a status line.
 * The constructor looks up the three TextViews once and installs a click handler that forwards to
 * the supplied OnItemClickListener; bind then fills those views on each reuse. When the request
 * requires action, the status line is prefixed with a tinted icon drawn by a custom ImageSpan;
 * otherwise it is plain text.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TaskViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView, dateView, detailView;
    private Context context;

    private OnItemClickListener listener;

    public TaskViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);

        // Kept for resource lookups and dp conversion in bind.
        context = itemView.getContext();

        this.listener = listener;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, and clicks are then ignored. The reported position may
                // be RecyclerView.NO_POSITION if the row was removed before layout ran.
                if (TaskViewHolder.this.listener != null) {
                    // Reports the adapter position at click time, so moved rows still
                    // report correctly.
                    TaskViewHolder.this.listener.onItemClick(v, getAdapterPosition());
                }
            }
        });

        titleView = (TextView) itemView.findViewById(R.id.cb_todo_text);
        dateView = (TextView) itemView.findViewById(R.id.display_date);
        detailView = (TextView) itemView.findViewById(R.id.display_status);
    }

    /**
     * Needs a TaskListItem whose WorkRequest is non-null. Both branches set detailView, so a
     * reused row never keeps an earlier status or icon span.
     */
    public void bind(TaskListItem item) {
        WorkRequest item1 = item.getItem();

        titleView.setText(item1.getLabel());

        String displayDateStr = formatDate(new Date(item1.getCreatedTime()));
        dateView.setText(displayDateStr);

        if (item1.isRequireAction()) {
            Drawable img = ViewUtils.getTintedDrawable(context.getResources(),
                    R.drawable.ic_task_action_required, Color.parseColor("#E53935"));
            // The icon is 16dp square, converted to pixels for setBounds; the custom draw below
            // relies on these bounds.
            int imgSize = (int) ViewUtils.dpToPixels(context, 16);
            img.setBounds(0, 0, imgSize, imgSize);

            // Builds the reference name, if any, then three spaces, then the display status.
            String statusStr = "";
            if (item1.getReference() != null) {
                statusStr += item1.getReference().getName() + "   ";
            }
            statusStr += item1.getDisplayStatus();

            // "X" is a placeholder character replaced by the icon span
            SpannableString content = new SpannableString("X " + statusStr);

            content.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable cDrawable = getDrawable();
                    // save and restore keep the translation from carrying over into the drawing of
                    // the rest of the text.
                    canvas.save();
                    // Puts the icon's bottom at the line's bottom, raised by half the font
                    // descent; bottom 60, icon height 48 and descent 10 give transY 60 - 48 - 5 =
                    // 7.
                    int transY = (bottom - cDrawable.getBounds().bottom) - (paint.getFontMetricsInt().descent / 2);
                    canvas.translate(x, transY);
                    cDrawable.draw(canvas);
                    canvas.restore();
                }
            }, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            detailView.setText(content, TextView.BufferType.SPANNABLE);
        }
        else {
            detailView.setText(item1.getDisplayStatus());
        }
    }

    /**
     * Older than seven days gives dd/MM/yyyy; otherwise the time for today's date, else the
     * weekday name.
     */
    private String formatDate(Date date) {
        String result = null;

        // Current time in milliseconds. A future date makes difference negative and takes the
        // weekday branch unless it falls on today.
        long today = new Date().getTime();
        long lastXDays = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        long difference = today - date.getTime();

        // Strictly greater: a date exactly seven days old stays in the else branch and, with
        // today's weekday but another DAY_OF_YEAR, shows its weekday name.
        if (difference > lastXDays) {
            result = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } else {
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTimeInMillis(today);
            int todayDayOfWeek = todayCalendar.get(Calendar.DAY_OF_WEEK);

            Calendar messageCalendar = Calendar.getInstance();
            messageCalendar.setTime(date);
            int messageDayOfWeek = messageCalendar.get(Calendar.DAY_OF_WEEK);

            // The full calendar date is compared, so any date other than today shows its
            // weekday name.
            if (todayDayOfWeek == messageDayOfWeek
                    && todayCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR)
                    && todayCalendar.get(Calendar.DAY_OF_YEAR) == messageCalendar.get(Calendar.DAY_OF_YEAR)) {
                result = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
            } else {
                result = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
            }
        }
        return result;
    }
}
