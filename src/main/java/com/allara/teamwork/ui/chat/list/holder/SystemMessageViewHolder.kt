package com.allara.teamwork.ui.chat.list.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allara.teamwork.R
import unnamed.ChatAdapter
import unnamed.MessageRowData
import unnamed.SystemMessage
import unnamed.ToDoMessageHelper

class SystemMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The !! throws NullPointerException at construction if the inflated layout lacks this id.
     */
    val messageContentView: TextView = view.findViewById<TextView>(R.id.messageContentView)!!
    val taskRefIdView: TextView = view.findViewById<TextView>(R.id.taskRefIdView)!!
    val context: Context

    init {
        context = view.context
    }

    fun onBindViewHolder(messageChatItem: MessageRowData, adapter: ChatAdapter) {
        val message = messageChatItem.message
        // The cast throws ClassCastException if this holder is bound to a message whose content is
        // not SystemMessage.
        val systemMessage = message.content as SystemMessage

        messageContentView.text = ToDoMessageHelper.buildSystemMessage(
                context,
                adapter.connectionProfile,
                adapter.application.messageStore,
                adapter.application.userStore,
                adapter.entityListener,
                messageChatItem,
                systemMessage)
    }

}
