package com.allara.teamwork.ui.chat.list.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import unnamed.CounterRowData;

public class SystemTipHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView countText;

    public SystemTipHolder(Context act, View view) {
        super(view);
        context = act;
        countText = (TextView) view.findViewById(R.id.chatTagTV);
    }

    public void bindCount(CounterRowData separatorItem) {
        countText.setText(context.getString(R.string.chat_unread_message, separatorItem.getCount()));
    }
}
