/*
 * Activity extensions that show, relabel and dismiss one progress dialog fragment, each posting
 * its work to Dispatchers.Main through GlobalScope. Show registers the dialog under the tag
 * "ProgressDialogFragment", which update and hide look up, so those two act only once a show has
 * reached the fragment manager.
 */
package unnamed

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Passes an empty message, so the overload below labels the dialog with the please_wait string.
 */
fun AppCompatActivity.showProgressDialog() {
    showProgressDialog("")
}

fun AppCompatActivity.showProgressDialog(message: String = "") {
    // Checked at call time, before the launch, so a finishing activity gets no new dialog.
    if (isFinishing) return
    GlobalScope.launch(Dispatchers.Main) {
        val progressDialogFragment = ProgressDialogFragment()
        // Both branches show under the same tag; only the label differs, falling back to
        // please_wait when the message is empty.
        if (message.isNotEmpty()) {
            progressDialogFragment.setMessage(message)
            progressDialogFragment.show(supportFragmentManager, "ProgressDialogFragment")
        } else {
            progressDialogFragment.setMessage(getString(R.string.please_wait))
            progressDialogFragment.show(supportFragmentManager, "ProgressDialogFragment")
        }
    }
}

fun AppCompatActivity.hideProgressDialog() {
    // The lookup runs later on Main, after pending transactions are executed, so a dialog whose
    // show() is still pending is found too. A destroyed fragment manager has nothing to dismiss.
    GlobalScope.launch(Dispatchers.Main) {
        if (supportFragmentManager.isDestroyed) return@launch
        supportFragmentManager.executePendingTransactions()
        (supportFragmentManager.findFragmentByTag("ProgressDialogFragment") as? ProgressDialogFragment)?.let {
            // Dismiss only a dialog still attached to the fragment manager.
            if (it.isAdded) {
                it.dismiss()
            }
        }
    }
}

fun AppCompatActivity.updateProgressDialog(message: String = "") {
    // Pending transactions are not executed first here, so a dialog whose show() is still queued
    // is not found and the message is dropped.
    GlobalScope.launch(Dispatchers.Main) {
        (supportFragmentManager.findFragmentByTag("ProgressDialogFragment") as? ProgressDialogFragment)?.let {
            if (it.isAdded) {
                it.updateMessage(message)
            }
        }
    }
}
