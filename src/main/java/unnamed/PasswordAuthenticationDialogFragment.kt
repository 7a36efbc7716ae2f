/*
 * Shows a non-cancelable password dialog, forwards the typed password to a listener, and can then
 * check a username and password against a remote authenticate endpoint. The confirm button only
 * hands non-blank text to OnPasswordAuthListener.onConfirmPassword; the listener is expected to
 * call requestPasswordVerification. That call switches the view into loading, awaits an IO-thread
 * post, restores the panels, notifies the listener, shows a success or failure status and
 * dismisses after one second. View references are cached in onCreateView and stay null until then,
 * so every UI helper uses safe calls.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PasswordAuthenticationDialogFragment : DialogFragment() {

    private var passwordEditText: EditText? = null
    private var hintPanel: View? = null
    private var hintView: View? = null
    private var passwordPanel: View? = null
    private var progressBar: ProgressBar? = null
    private var statusImage: ImageView? = null
    private var statusText: TextView? = null
    /**
     * Null until setOnPasswordAuthListener is called; while null, confirm clicks and results reach
     * no one.
     */
    private var authListener: OnPasswordAuthListener? = null
    
    companion object {
        fun newInstance(): PasswordAuthenticationDialogFragment {
            return PasswordAuthenticationDialogFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the same fragment instance across configuration changes, so the listener and
        // launched coroutines keep pointing at it; isCancelable false means back press or outside
        // touch cannot close it, only the cancel button or delayDismiss.
        retainInstance = true
        isCancelable = false
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.setTitle(getString(org.telegram.messenger.R.string.app_name))
        return inflater.inflate(R.layout.dialog_password_authentication, container, false)?.apply {
            passwordEditText = findViewById(R.id.passwordEditText)
            hintView = findViewById(R.id.hintView)
            passwordPanel = findViewById(R.id.passwordPanel)
            progressBar = findViewById(R.id.progressBar)
            hintPanel = findViewById(R.id.hintPanel)
            statusImage = findViewById(R.id.statusImageView)
            statusText = findViewById(R.id.statusTextView)

            findViewById<Button>(R.id.cancelButton)!!.setOnClickListener {
                dismiss()
            }

            // Whitespace-only input is treated as empty and ignored; the text is only handed to
            // the listener, so verification starts only if the listener calls
            // requestPasswordVerification.
            findViewById<Button>(R.id.confirmButton)!!.setOnClickListener {
                passwordEditText?.text?.toString()?.also {
                    if (!it.isBlank()) {
                        authListener?.onConfirmPassword(it)
                    }
                }
            }
        }
    }

    /**
     * Swaps the password panel for the progress bar; hideLoading reverses only these two, leaving
     * hintPanel hidden in both states.
     */
    private fun showLoading() {
        hintPanel?.visibility = View.GONE
        hintView?.visibility = View.VISIBLE
        passwordPanel?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        hintPanel?.visibility = View.GONE
        hintView?.visibility = View.VISIBLE
        passwordPanel?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
    }

    /**
     * The fragment may be dismissed or detached during the one-second wait, so isAdded is checked
     * again before dismiss.
     */
    private fun delayDismiss() {
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            if (isAdded) dismiss()
        }
    }

    /**
     * colorRes tints both the circle behind the icon and the status text, so success and failure
     * each use one color throughout.
     */
    private fun showStatus(isSuccess: Boolean, statusText: String) {
        val statusRes = if (isSuccess) R.drawable.ic_status_success else R.drawable.ic_status_failed
        val colorRes = if (isSuccess) R.color.payment_status_in_progress else R.color.payment_status_failed

        view?.findViewById<ImageView>(R.id.statusImageView)?.run {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), statusRes))
            ViewUtils.setBackgroundCompat(this, 
                ViewUtils.getTintedDrawableFromContext(requireContext(), R.drawable.circle_background, colorRes))
        }

        view?.findViewById<TextView>(R.id.statusTextView)?.run {
            text = statusText
        }

        view?.findViewById<TextView>(R.id.statusTextView)?.run {
            setTextColor(ContextCompat.getColor(requireContext(), colorRes))
        }
    }

    fun setOnPasswordAuthListener(onPasswordAuthListener: OnPasswordAuthListener) {
        this.authListener = onPasswordAuthListener
    }

    /**
     * Runs on the main thread so the view changes before and after the await are safe; a null
     * response counts as failure. The listener is told the result before the status is drawn, and
     * status and dismiss are skipped if the fragment is no longer added.
     */
    fun requestPasswordVerification(username: String, password: String, comId: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            showLoading()
            val result = requestPasswordVerificationAsync(username, password, comId).await()
            hideLoading()
            if (result?.isSuccess() == true) {
                authListener?.onPasswordAuthSuccess()
                if (isAdded) showStatus(true, getString(R.string.password_auth_success))
            } else {
                authListener?.onPasswordAuthFail()
                if (isAdded) showStatus(false, getString(R.string.password_auth_failed))
            }
            if (isAdded) delayDismiss()
        }
    }

    private fun requestPasswordVerificationAsync(
        username: String,
        password: String,
        comId: String?
    ): Deferred<BaseAPIResponse?> {
        // The post runs on the IO dispatcher; comID is added only when comId is non-null, so a
        // null value is never sent.
        return GlobalScope.async(Dispatchers.IO) {
            val params = hashMapOf(
                "clientType" to 1.toString(),
                "username" to username,
                "password" to password
            ).apply {
                comId?.let { put("comID", it) }
            }
            ApiHelper.post(
                ApiUrls.buildUrl("api/user/authenticate"),
                params
            )
        }
    }

    interface OnPasswordAuthListener {
        fun onConfirmPassword(password: String)
        fun onPasswordAuthSuccess()
        fun onPasswordAuthFail()
    }
}
