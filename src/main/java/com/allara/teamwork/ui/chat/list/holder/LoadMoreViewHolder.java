/*
 * A row that asks the listener to load more items and shows a spinner while that runs. A click
 * goes to onLoadMoreEvent with LOAD_MORE_EVENT, but only when a listener exists and the row still
 * has an adapter position.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import unnamed.ChatAdapter;
import unnamed.FlagRowData;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    public static final String LOAD_MORE_EVENT = "EVENT_LOAD_MORE_BUTTON_CLICK";

    private ChatAdapter.ChatListener listener;

    private RelativeLayout loadMoreButton;
    private ProgressBar loadMoreProgress;

    public LoadMoreViewHolder(View itemView, ChatAdapter.ChatListener listener) {
        super(itemView);
        this.listener = listener;

        loadMoreButton = (RelativeLayout) itemView.findViewById(R.id.load_more_button);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoadMoreViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    LoadMoreViewHolder.this.listener.onLoadMoreEvent(v, getAdapterPosition(), LOAD_MORE_EVENT, null);
                }
            }
        });
        loadMoreProgress = (ProgressBar) itemView.findViewById(R.id.load_more_progress);
    }

    /**
     * The flag's enabled state drives the spinner. INVISIBLE keeps the spinner's space, so the row
     * does not shift between states.
     */
    public void setLoading(FlagRowData message) {
        if (message.isEnabled()) {
            loadMoreProgress.setVisibility(View.VISIBLE);
        } else {
            loadMoreProgress.setVisibility(View.INVISIBLE);
        }
    }
}
