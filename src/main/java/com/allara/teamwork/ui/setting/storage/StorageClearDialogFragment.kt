/*
 * Shows a list dialog with two storage-clearing choices and passes the tapped choice to a
 * caller-supplied Listener. The Context constructor fills the options and actions lists in
 * parallel, onCreateDialog maps the tapped row back to its action, and setListener must be called
 * for taps to reach anyone.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.allara.teamwork.R

class StorageClearDialogFragment() : DialogFragment() {

    /**
     * Stays null until setListener is called, and the safe calls below then make taps do nothing.
     */
    private var listener: Listener? = null
    private val ACTION_CLEAR_STORAGE = "ACTION_CLEAR_STORAGE"
    private val ACTION_CLEAR_ALL = "ACTION_CLEAR_ALL"

    init {
        // Keeps this instance, with its filled lists and listener, across configuration changes.
        retainInstance = true
    }

    private val options = ArrayList<String>()
    private val actions = ArrayList<String>()

    /**
     * Runs after the lists' initializers. Each option is paired with its action at the same index.
     * The system recreates a restored dialog through the constructor without arguments.
     */
    constructor(context: Context) : this() {
        options.add(context.getString(R.string.clear_chats_stickers_storage))
        actions.add(ACTION_CLEAR_STORAGE)
        options.add(context.getString(R.string.clear_all_messages))
        actions.add(ACTION_CLEAR_ALL)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        // The index of the tapped row also indexes actions, because both lists grow together. For
        // example, tapping the second row gives 1, which maps to ACTION_CLEAR_ALL.
        builder.setItems(options.toTypedArray()) { _, which ->
            val action = actions[which]
            when (action) {
                ACTION_CLEAR_STORAGE -> {
                    listener?.onClearStorage()
                }
                ACTION_CLEAR_ALL -> {
                    listener?.onClearAll()
                }
            }
        }
        return builder.create()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onClearStorage()
        fun onClearAll()
    }
}
