/*
 * Holds the date header row of the chat list. The constructor finds its one TextView, and bind
 * writes the formatted date from CreatedAtRowData into it, so a recycled header just has its text
 * replaced.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import unnamed.CreatedAtRowData;
import unnamed.DateFormatUtils;

public class DateHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView dateText;

    public DateHeaderViewHolder(View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.date_text);
    }

    /**
     * The date text follows DateFormatUtils.formatWeekDay for this view's context.
     */
    public void bind(CreatedAtRowData data) {
        String date = DateFormatUtils.formatWeekDay(dateText.getContext(), data.getDate());
        dateText.setText(date);
    }
}
