/*
 * Renders a bot form's choices as a vertical block framed by one-pixel separator lines, and
 * reports what the user picks through an OnSelectedListener. setOptions rebuilds the block on each
 * call and picks one of three layouts: a faded, disabled label when the form data already carries
 * buttons, a single button that opens OptionsDialog when there are more than four options, or an
 * inline list of tappable rows otherwise. OptionsDialog keeps a selected flag per option in
 * OptionItem objects that it shares with its OptionAdapter. It hands the selected items back
 * through its DialogListener, and setOptions turns them into a list of Button2 for the listener.
 * Once a choice is made, the chosen text stays on screen, faded and disabled, so it cannot be
 * picked again.
 */
package com.allara.teamwork.ui.chat.list.bot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.ArticleMessage;
import unnamed.MediaItem;
import unnamed.ViewUtils;

public class FormOptionsView extends LinearLayout {

    /**
     * Largest option count still laid out inline: with 4 options the rows are shown directly, with
     * 5 the single dialog button is used instead.
     */
    private static final int MAX_VISIBLE_OPTIONS = 4;
    /**
     * Read by the click handlers at tap time, so it may be set before or after setOptions; while
     * it is null, a pick only changes what is displayed.
     */
    private OnSelectedListener optionsListener;

    public void setOnViewListener(OnSelectedListener listener) {
        optionsListener = listener;
    }

    public FormOptionsView(Context context) {
        super(context);
        init();
    }

    public FormOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Children (top line, content, bottom line) are stacked top to bottom.
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setOptions(MediaItem formData, ArrayList<ArticleMessage.Button2> options) {
        // Clears what an earlier call built, so calling again replaces the block rather than
        // appending to it.
        removeAllViews();

        View topDivider = new View(getContext());
        topDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.separator_line));
        // Height 1 is raw pixels, not dp, so the line stays one pixel thick at every screen
        // density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        addView(topDivider, params);

        // Form data that already holds buttons takes precedence over options: only the first
        // button's display text is shown, as a finished answer, and options is not read.
        if (formData.getButtons() != null && formData.getButtons().size() > 0) {
            TextView moreButton = new TextView(getContext());
            moreButton.setGravity(Gravity.CENTER);
            ViewUtils.setBackgroundCompat(moreButton, ViewUtils.getThemeSelectorDrawable(getContext()));
            moreButton.setGravity(Gravity.CENTER);
            String result = formData.getButtons().get(0).getDisplay();
            moreButton.setText(result);
            moreButton.setTextSize(14);
            moreButton.setTextColor(Color.parseColor("#2196F3"));
            int sizePx = (int) ViewUtils.dpToPixels(getContext(), 10);
            int bottomPx = (int) ViewUtils.dpToPixels(getContext(), 12);
            moreButton.setPadding(sizePx, bottomPx, sizePx, bottomPx);
            // Faded to 0.7 alpha and disabled, the same look used after a pick elsewhere in this
            // method, so the row reads as already answered and ignores taps.
            ViewCompat.setAlpha(moreButton, 0.7f);
            moreButton.setEnabled(false);
            addView(moreButton, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (options.size() > MAX_VISIBLE_OPTIONS) {
            //选项较多时显示选择按钮
            TextView moreButton = new TextView(getContext());
            // Reached when the form has no buttons and there are more than MAX_VISIBLE_OPTIONS
            // options; one button stands in for the whole list and opens the dialog.
            moreButton.setGravity(Gravity.CENTER);
            ViewUtils.setBackgroundCompat(moreButton, ViewUtils.getThemeSelectorDrawable(getContext()));
            moreButton.setGravity(Gravity.CENTER);
            moreButton.setText(getContext().getString(R.string.fmt_chat_bot_more_options));
            moreButton.setTextSize(14);
            moreButton.setTextColor(Color.parseColor("#2196F3"));
            int sizePx = (int) ViewUtils.dpToPixels(getContext(), 10);
            int bottomPx = (int) ViewUtils.dpToPixels(getContext(), 12);
            moreButton.setPadding(sizePx, bottomPx, sizePx, bottomPx);
            // Each tap builds a fresh dialog with all items unselected, so selections made in an
            // earlier, cancelled dialog are not kept.
            moreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OptionsDialog dialog = new OptionsDialog(getContext(), options, OptionsDialog.MODE_SINGLE);
                    dialog.setListener(new OptionsDialog.DialogListener() {
                        @Override
                        public void onConfirm(ArrayList<OptionsDialog.OptionItem> options) {
                            // One confirmed item shows its display text; several show the first
                            // item's text followed by the string resource formatted with the
                            // count, e.g. three picks give the first text plus that resource
                            // filled with 3.
                            if (options.size() == 1) {
                                OptionsDialog.OptionItem item = options.get(0);
                                moreButton.setText(item.getOption().getDisplay());
                            } else {
                                String result = options.get(0).getOption().getDisplay() + " " + getContext().getString(R.string.fmt_disable_notifications_others, options.size());
                                moreButton.setText(result);
                            }
                            // Any confirm fades and disables the button, so the question is
                            // answered once; cancelling leaves it active for another try.
                            ViewCompat.setAlpha(moreButton, 0.7f);
                            moreButton.setEnabled(false);

                            if (optionsListener != null) {
                                // Unwraps the OptionItem wrappers into their Button2 values,
                                // keeping the order in which the dialog listed them.
                                ArrayList<ArticleMessage.Button2> buttons = new ArrayList<>();
                                for (OptionsDialog.OptionItem option : options) {
                                    buttons.add(option.getOption());
                                }
                                optionsListener.onSelected(buttons);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    // Sized after show(); the width is 90 percent of the first value from
                    // getScreenSize, e.g. 1080 gives 972 px, and the height wraps the content.
                    if (dialog.getWindow() != null) {
                        int[] size = ViewUtils.getScreenSize(getContext());
                        dialog.getWindow().setLayout((int) (0.9 * size[0]), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            });
            addView(moreButton, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // Inline case, also reached with an empty list, which leaves only the top and bottom
            // separator lines.
            final LinearLayout optionsLayout = new LinearLayout(getContext());
            optionsLayout.setOrientation(LinearLayout.VERTICAL);
            for (int index = 0; index < options.size(); index++) {
                final ArticleMessage.Button2 button = options.get(index);
                final TextView textView = new TextView(getContext());
                // The row's position is stored as a string tag and read back on click to find its
                // Button2 in options.
                textView.setTag(Integer.toString(index));
                textView.setDuplicateParentStateEnabled(false);
                ViewUtils.setBackgroundCompat(textView, ViewUtils.getThemeSelectorDrawable(getContext()));
                textView.setGravity(Gravity.CENTER);
                textView.setText(button.getDisplay());
                textView.setTextSize(14);
                textView.setTextColor(Color.parseColor("#2196F3"));
                int sizePx = (int) ViewUtils.dpToPixels(getContext(), 10);
                int bottomPx = (int) ViewUtils.dpToPixels(getContext(), 12);
                textView.setPadding(sizePx, bottomPx, sizePx, bottomPx);
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing every row and separator and re-adding only the tapped one
                        // collapses the list to the answer, e.g. with three options, tapping the
                        // second leaves that row alone.
                        optionsLayout.removeAllViews();
                        ViewCompat.setAlpha(textView, 0.7f);
                        textView.setEnabled(false);
                        optionsLayout.addView(textView, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        if (optionsListener != null) {
                            // Parses the tag set when the row was built, which equals the row's
                            // index in options.
                            int sIndex = Integer.valueOf((String) textView.getTag());
                            ArrayList<ArticleMessage.Button2> selected = new ArrayList<>();
                            selected.add(options.get(sIndex));
                            optionsListener.onSelected(selected);
                        }
                    }
                });
                optionsLayout.addView(textView, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Separators go only between rows: n options give n rows and n - 1 lines, e.g. 3
                // rows and 2 lines.
                if (index < options.size() - 1) {
                    topDivider = new View(getContext());
                    topDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.separator_line));
                    optionsLayout.addView(topDivider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
            }

            addView(optionsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Added in every branch, closing the block opened by the top line.
        topDivider = new View(getContext());
        topDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.separator_line));
        addView(topDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Modal list of options with cancel and confirm buttons, built from Button2 values wrapped in
     * OptionItem. Selection lives on the OptionItem objects, which the adapter reads directly, and
     * the confirm button reports the selected ones to the DialogListener.
     */
    private static class OptionsDialog extends AlertDialog {
        /**
         * In single mode a tap selects one item and clears the rest; in multi mode each tap
         * toggles only the tapped item.
         */
        static final int MODE_SINGLE = 0;
        static final int MODE_MULTI = 1;

        /**
         * onConfirm gets the selected items in list order and is called only when at least one is
         * selected; onCancel covers the cancel button and a confirm with nothing selected.
         */
        interface DialogListener {
            void onConfirm(ArrayList<OptionsDialog.OptionItem> options);

            void onCancel();
        }

        private DialogListener listener;

        private void setListener(DialogListener listener) {
            this.listener = listener;
        }

        private int selectionMode = MODE_SINGLE;
        private ArrayList<OptionItem> items = new ArrayList<>();

        /**
         * Wraps every option in a new OptionItem, so all items start unselected.
         */
        OptionsDialog(@NonNull Context context, ArrayList<ArticleMessage.Button2> options, int selectionMode) {
            super(context);
            for (ArticleMessage.Button2 option : options) {
                items.add(new OptionItem(option));
            }
            this.selectionMode = selectionMode;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.dialog_fragment_options, null);
            TextView dialogTitle = contentView.findViewById(R.id.dialog_title);
            dialogTitle.setText(getContext().getString(R.string.fmt_chat_bot_more_options));
            RecyclerView optionList = contentView.findViewById(R.id.options_list);
            // The adapter is given this same items list, so the flags set in the click handler are
            // what the confirm button later reads.
            final OptionAdapter adapter = new OptionAdapter(getContext(), items);
            adapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    OptionItem item = adapter.getItem(index);
                    if (OptionsDialog.this.selectionMode == MODE_SINGLE) {
                        // In single mode, tapping the item that is already selected does nothing,
                        // so a second tap cannot clear the selection.
                        if (!item.isSelected()) {
                            item.setSelected(true);
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                OptionItem temp = adapter.getItem(i);
                                if (temp != item) {
                                    temp.setSelected(false);
                                }
                            }
                            // All rows are rebound because the previously selected row, wherever
                            // it is, must lose its highlight.
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                        }
                    } else {
                        item.setSelected(!item.isSelected());
                        adapter.notifyItemChanged(index);
                    }
                }
            });
            optionList.setAdapter(adapter);
            optionList.setOverScrollMode(View.OVER_SCROLL_NEVER);
            optionList.setLayoutManager(new LinearLayoutManager(getContext()));
            RecyclerView.ItemAnimator itemAnimator = optionList.getItemAnimator();
            // With change animations off, a rebound row switches its background at once instead of
            // cross-fading.
            if (itemAnimator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            }
            optionList.setItemAnimator(itemAnimator);

            TextView cancelButton = (TextView) contentView.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    dismiss();
                }
            });

            TextView confirmButton = (TextView) contentView.findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collects the selected items in list order; in single mode this holds at most
                    // one.
                    ArrayList<OptionItem> result = new ArrayList<>();
                    for (OptionItem item : items) {
                        if (item.isSelected()) {
                            result.add(item);
                        }
                    }

                    if (listener != null) {
                        // An empty selection is reported as a cancel, so onConfirm never receives
                        // an empty list.
                        if (result.size() > 0) {
                            listener.onConfirm(result);
                        } else {
                            listener.onCancel();
                        }
                    }
                    dismiss();
                }
            });

            setView(contentView);
        }

        /**
         * Binds rows from the OptionItem list it is given, holding that same list rather than a
         * copy, and forwards row taps as adapter positions.
         */
        private static class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            interface OnItemClickListener {
                void onItemClick(int position);
            }

            private OnItemClickListener listener;

            public void setOnItemClickListener(OnItemClickListener listener) {
                this.listener = listener;
            }

            private LayoutInflater inflater;
            private ArrayList<OptionItem> items;

            private OptionAdapter(Context context, ArrayList<OptionItem> data) {
                this.inflater = LayoutInflater.from(context);
                this.items = data;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.list_item_option, parent, false);
                // Each holder keeps the listener present when it is created, so
                // setOnItemClickListener has to be called before rows are laid out.
                return new OptionViewHolder(view, listener);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                OptionItem item = items.get(position);
                ((OptionViewHolder) holder).bind(item);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public OptionItem getItem(int index) {
                return items.get(index);
            }

            private class OptionViewHolder extends RecyclerView.ViewHolder {

                private OnItemClickListener listener;

                private View itemView;

                private TextView title;

                OptionViewHolder(View itemView, final OnItemClickListener listener) {
                    super(itemView);
                    this.listener = listener;
                    this.itemView = itemView;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (OptionViewHolder.this.listener != null) {
                                // Reports the holder's current adapter position rather than one
                                // captured at bind time, since holders are reused for different
                                // items.
                                OptionViewHolder.this.listener.onItemClick(getAdapterPosition());
                            }
                        }
                    });

                    this.title = itemView.findViewById(R.id.title);
                }

                public void bind(OptionItem item) {
                    // Selected rows get the fixed highlight colour and others white; rebinding
                    // after a selection change is what updates the colour.
                    if (item.isSelected()) {
                        itemView.setBackgroundColor(Color.parseColor("#B2DFDB"));
                    } else {
                        itemView.setBackgroundColor(Color.WHITE);
                    }
                    title.setText(item.getOption().getDisplay());
                }
            }
        }

        /**
         * Pairs a Button2 with a selected flag; the flag is the only mutable state and starts
         * false.
         */
        class OptionItem {

            public OptionItem(ArticleMessage.Button2 option) {
                this.option = option;
            }

            private ArticleMessage.Button2 option;

            private boolean selected;

            public ArticleMessage.Button2 getOption() {
                return option;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }
    }

    /**
     * Called with the chosen Button2 values: one from an inline row, or the confirmed items from
     * the dialog.
     */
    public interface OnSelectedListener {
        void onSelected(ArrayList<ArticleMessage.Button2> options);
    }
}
