/*
 * Wraps a chat list row view that is never bound to any data.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
