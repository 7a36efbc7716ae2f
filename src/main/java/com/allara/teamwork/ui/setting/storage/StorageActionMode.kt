/*
 * Runs the contextual action bar that lets the user pick message-type items in
 * ChatStorageDetailsFragment and delete them. The selection list lives here: the fragment calls
 * selectItem or deselectItem and then refresh, which invalidates the mode so that
 * onPrepareActionMode redraws the count label. The delete action hands the selection to the
 * fragment. Ending the mode unmarks each selected item, asks the fragment to redraw it and empties
 * the list.
 */
package com.allara.teamwork.ui.setting.storage

import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import unnamed.MessageTypeItem
import unnamed.ViewUtils

class StorageActionMode(private val fragment: ChatStorageDetailsFragment) {

    private var storageActionMode: ActionMode? = null
    private val storageActionModeCallback = StorageActionModeCallback()

    /**
     * This becomes true in onPrepareActionMode rather than on creation, and false again when the
     * mode is destroyed.
     */
    var isActive = false
        private set

    /**
     * An ArrayList allows duplicates and selectItem does not check for them, so adding the same
     * item twice counts it twice, and one deselectItem removes only one copy.
     */
    private val selectedItems = ArrayList<MessageTypeItem>()

    fun show() {
        // Any current mode is finished first, which runs onDestroyActionMode and unmarks the items
        // that mode had selected.
        hide()
        val activity = fragment.activity as BaseActivity
        storageActionMode = activity.startSupportActionMode(storageActionModeCallback)
    }

    fun hide() {
        storageActionMode?.finish()
        storageActionMode = null
    }

    fun refresh() {
        storageActionMode?.invalidate()
    }

    val selectedItemCount: Int
        get() = selectedItems.size

    fun isItemSelected(item: MessageTypeItem): Boolean {
        return selectedItems.contains(item)
    }

    fun selectItem(item: MessageTypeItem) {
        selectedItems.add(item)
    }

    fun deselectItem(item: MessageTypeItem) {
        selectedItems.remove(item)
    }

    private inner class StorageActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.storage_action_mode, menu)

            menu.findItem(R.id.action_delete).icon = 
                    ViewUtils.getTintedDrawableFromContext(fragment.context, R.drawable.ic_delete_white_24dp, R.color.action_mode_icon)

            // This view replaces the title and shows the selection count that onPrepareActionMode
            // fills in.
            val textView = TextView(fragment.context).apply {
                this.textSize = 18f
                setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.primary_text_color))
            }
            mode.customView = textView
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val textView = mode.customView
            if (textView != null) {
                textView as TextView
                // An empty selection shows a blank label rather than "0".
                if (selectedItems.size == 0) {
                    textView.text = ""
                } else {
                    textView.text = selectedItems.size.toString()
                }
            }
            isActive = true
            // Returning false tells ActionMode that the menu itself was not changed; only the
            // custom view was updated.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.action_delete) {
                // The live list is passed, not a copy, so later selection changes or the clear in
                // onDestroyActionMode are visible to the fragment.
                fragment.clearTargetStorage(selectedItems)
                return true
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            isActive = false
            // Each item is unmarked and redrawn before the list is cleared, so that no row stays
            // highlighted after the bar closes.
            if (selectedItems.size > 0) {
                for (item in selectedItems) {
                    item.setSelected(false)
                    fragment.refreshMessageTypeItem(item)
                }
                selectedItems.clear()
            }
        }
    }
}
