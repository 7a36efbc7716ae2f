/*
 * Runs a non-cancelable dialog that walks a user through a second login step and reports the
 * outcome to an OnLoginListener. The verification descriptor arrives in the arguments bundle;
 * onStart and confirmVerificationMethod prune one child of the ViewFlipper and advance to either
 * the code entry screen or the waiting screen. Both requests post on the io scheduler and handle
 * replies on the main thread, and every subscription goes into rxDisposables. A request without a
 * passcode uses blockingHttpClient, whose timeouts come from waitSeconds. onDestroy cancels that
 * client's calls and disposes the subscriptions, and newInstance is the only place loginInfo is
 * set.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import java.util.HashMap
import java.util.concurrent.TimeUnit

class TwoStepVerificationDialog : DialogFragment() {
    private var mLoginListener: OnLoginListener? = null

    /**
     * Built by requestVerification only when no passcode is sent. It is held in a field so that
     * onDestroy can cancel its in-flight calls, and later passcode requests reuse whatever value
     * it holds.
     */
    var blockingHttpClient: OkHttpClient? = null
    /**
     * onStart runs again each time the dialog returns to the foreground, so this flag limits the
     * ViewFlipper pruning to the first start. A second removeViewAt would delete a different
     * child.
     */
    var isFirstStart = true

    val handler = Handler()

    /**
     * Collects the subscriptions from confirmVerificationMethod and confirmVerification. Disposing
     * them in onDestroy stops their callbacks, which call requireView and dismiss, from running on
     * a destroyed fragment.
     */
    val rxDisposables = CompositeDisposable()

    /**
     * The listener is optional: each result is passed through a safe call, so without a listener
     * the dialog still dismisses but the result is dropped.
     */
    fun setLoginListener(listener: OnLoginListener) {
        mLoginListener = listener
    }

    interface OnLoginListener {
        fun onLoginResponse(loginInfo: LoginRequest, response: LoginResult)
    }

    lateinit var verification: TwoStepVerification
    /**
     * Assigned only by newInstance and not stored in the arguments bundle. It is handed back
     * unchanged with every result.
     */
    lateinit var loginInfo: LoginRequest

    /**
     * Adds the fragment with a plain commit, which runs asynchronously and throws if the host
     * state has already been saved.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            verification = this.getParcelable(EXTRA_VERIFICATION)
        }
        // Back presses and outside touches cannot close the dialog. Only the cancel buttons or a
        // finished request call dismiss.
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()
        DebugLog.logInfo("2FactorDebug", "onStart")
        // Child 1 is the screen used when no passcode is needed and child 2 is the code screen, as
        // the removals show. When requireMethodSelection is true, nothing is pruned here, and
        // confirmVerificationMethod does the pruning after the user picks a method.
        if (isFirstStart) {
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (!verification.requireMethodSelection) {
                if (verification.requirePasscode) {
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).apply {
                        // Removing child 1 leaves [0, code], so showNext lands on code entry.
                        removeViewAt(1)
                        showNext()
                    }
                } else {
                    requireView().findViewById<ViewFlipper>(R.id.viewFlipper).apply {
                        // Removing child 2 leaves [0, waiting], so showNext lands on the waiting
                        // screen and the passcode-less request starts at once without the loading
                        // overlay.
                        removeViewAt(2)
                        showNext()
                        confirmVerification(verification.verificationToken, null, verification.waitSeconds, false, 0)
                    }
                }
            }
            isFirstStart = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeats the width and height setting on every resume, because onStart applies it only on
        // the first start.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the dispatcher aborts a long-held request so it does not run to its full
        // waitSeconds timeout after the dialog is gone.
        blockingHttpClient?.dispatcher()?.cancelAll()
        rxDisposables.dispose()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Hides the keyboard whenever the dialog closes, whether from a cancel button or a request
        // result.
        hideKeyboard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_two_factor_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the duo type gets its own service name. Every other type uses the default string in
        // both hint texts.
        val strVerificationService = when (verification.type) {
            TwoStepVerification.VerificationMethod.duo -> getString(R.string.Duo_App)
            else -> getString(R.string.Two_Factor_Service_Default)
        }


        // the loading overlay swallows all touches
        view.findViewById<FrameLayout>(R.id.loadingView).setOnTouchListener(View.OnTouchListener { _, _ -> true })
        // Tints the indeterminate spinner in place with SRC_IN, so only the drawable's shape keeps
        // showing in the given colour.
        view.findViewById<ProgressBar>(R.id.loadingViewProgress)
            .indeterminateDrawable
            .setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.light_text),
                PorterDuff.Mode.SRC_IN
            )

        // setup animations
        view.findViewById<ViewFlipper>(R.id.viewFlipper).setInAnimation(context, R.anim.slide_in_right)
        view.findViewById<ViewFlipper>(R.id.viewFlipper).setOutAnimation(context, R.anim.slide_out_left)

        // configure all the methods
        view.findViewById<LinearLayout>(R.id.methodDuoPushButton).setOnClickListener {
            // The literal strings "push", "code", "sms" and "phone" are sent as the method field,
            // and the same strings are looked up in verification.methods below.
            confirmVerificationMethod(verification.verificationToken, "push")
        }
        view.findViewById<LinearLayout>(R.id.methodDuoCodeButton).setOnClickListener {
            confirmVerificationMethod(verification.verificationToken, "code")
        }
        view.findViewById<LinearLayout>(R.id.methodTextButton).setOnClickListener {
            confirmVerificationMethod(verification.verificationToken, "sms")
        }
        view.findViewById<LinearLayout>(R.id.methodCallButton).setOnClickListener {
            confirmVerificationMethod(verification.verificationToken, "phone")
        }

        when (verification.type) {
            TwoStepVerification.VerificationMethod.duo -> {
                // For duo, each button is shown only if the server listed its method. Other types
                // never show the two duo buttons, whatever the methods list holds.
                view.findViewById<LinearLayout>(R.id.methodDuoPushButton).visibility = if (verification.methods.contains("push")) View.VISIBLE else View.GONE
                view.findViewById<LinearLayout>(R.id.methodDuoCodeButton).visibility = if (verification.methods.contains("code")) View.VISIBLE else View.GONE
                view.findViewById<LinearLayout>(R.id.methodTextButton).visibility = if (verification.methods.contains("sms")) View.VISIBLE else View.GONE
                view.findViewById<LinearLayout>(R.id.methodCallButton).visibility = if (verification.methods.contains("phone")) View.VISIBLE else View.GONE
            }
            else -> {
                view.findViewById<LinearLayout>(R.id.methodTextButton).visibility = if (verification.methods.contains("sms")) View.VISIBLE else View.GONE
                view.findViewById<LinearLayout>(R.id.methodCallButton).visibility = if (verification.methods.contains("phone")) View.VISIBLE else View.GONE

                // Hide Duo methods
                view.findViewById<LinearLayout>(R.id.methodDuoPushButton).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.methodDuoCodeButton).visibility = View.GONE
            }
        }

        view.findViewById<android.widget.TextView>(R.id.chooseMethodCancelButton).setOnClickListener {
            dismiss()
        }

        view.findViewById<android.widget.TextView>(R.id.blockingHintView).text = getString(R.string.Authentication_Method_Blocking_Hint_S, strVerificationService)
        // spinning wheel on the blocking screen
        view.findViewById<ProgressBar>(R.id.blockingProgress).indeterminateDrawable.setColorFilter(ContextCompat.getColor(requireContext(), R.color.dialog_two_factor_auth_theme), PorterDuff.Mode.SRC_IN)
        view.findViewById<android.widget.TextView>(R.id.blockingCancelButton).setOnClickListener {
            dismiss()
        }

        // configure the code entry screen
        view.findViewById<android.widget.TextView>(R.id.codeHintView).text = getString(R.string.Authentication_Method_Code_Hint_S, strVerificationService)

        view.findViewById<EditText>(R.id.codeField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            // Keeps the confirm button dimmed to 0.3 alpha and disabled while the field is empty
            // or whitespace, for example "  ". Any other text re-enables it at full alpha.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s.isNullOrBlank()) {
                        view.findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 0.3f
                        view.findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = false
                    } else {
                        view.findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 1f
                        view.findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = true
                    }
                }
            })
            // Accepts the Done action or a hardware Enter, which arrives as IME_NULL with
            // ACTION_DOWN. Returning true consumes the event, and the key-up that follows returns
            // false.
            view.findViewById<EditText>(R.id.codeField).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.action == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL)) {
                hideKeyboard()
                val passcode = view.findViewById<EditText>(R.id.codeField).text.toString()
                confirmVerification(verification.verificationToken, passcode, verification.waitSeconds, true, 0)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Sets the same disabled state the watcher uses for empty text, since the watcher fires
        // only after the first edit.
        view.findViewById<FrameLayout>(R.id.codeConfirmButton).alpha = 0.3f
        view.findViewById<FrameLayout>(R.id.codeConfirmButton).isEnabled = false

        view.findViewById<FrameLayout>(R.id.codeConfirmButton).setOnClickListener {
            val passcode = view.findViewById<EditText>(R.id.codeField).text.toString()
            confirmVerification(verification.verificationToken, passcode, verification.waitSeconds, true, 0)
            hideKeyboard()
        }

        view.findViewById<android.widget.TextView>(R.id.codeCancelButton).setOnClickListener {
            dismiss()
        }
    }

    fun confirmVerificationMethod(verificationToken: String, verificationMethod: String) {
        // Show a loading view
        requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.VISIBLE

        // Shows the overlay that swallows touches until the reply arrives, so the user cannot pick
        // a second method meanwhile.
        val disposable = requestVerificationMethod(verificationToken, verificationMethod)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: BaseAPIResponse ->
                requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                // The flag is read from a nested "data" object. If that object is missing, nothing
                // else happens: the overlay hides and the selection screen stays. A missing
                // requirePasscode reads as false and leads to the waiting screen.
                response.data?.optJSONObject("data")?.let { data ->
                    if (data.optBoolean("requirePasscode")) {
                        // Transition to code entry screen
                        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).apply {
                            removeViewAt(1)
                            showNext()
                        }
                    } else {
                        // Transition to blocking screen
                        requireView().findViewById<ViewFlipper>(R.id.viewFlipper).apply {
                            removeViewAt(2)
                            showNext()
                            confirmVerification(verificationToken, null, verification.waitSeconds, false, 0)
                        }
                    }
                }
            }, { error: Throwable ->
                requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE

                // A server error is wrapped in LoggedInAccount so the listener can read it. Any
                // other failure, such as a network exception, yields a result with both extra
                // fields null.
                if (error is ApiException && error.error != null) {
                    mLoginListener?.onLoginResponse(loginInfo, LoginResult(false, null, LoggedInAccount(error.error)))
                } else {
                    mLoginListener?.onLoginResponse(loginInfo, LoginResult(false, null, null))
                }
                dismiss()
            })

        disposable.addTo(rxDisposables)
    }

    fun requestVerificationMethod(verificationToken: String, verificationMethod: String):
            Observable<BaseAPIResponse> {
        // Runs the blocking ApiHelper.post on the subscribing thread, which is io in
        // confirmVerificationMethod.
        return Observable.create {
            // Only two fields are sent and nothing is validated here. An empty method string is
            // posted as given.
            val body = HashMap<String, String>().apply {
                put("verificationToken", verificationToken)
                put("method", verificationMethod)
            }

            val response = ApiHelper.post(
                ApiUrls.buildUrl("api/login/verification/method"),
                body,
                null)

            // Only a response that exists and reports success is emitted. A null response becomes
            // ApiException(null), which the callers treat as a generic failure.
            if (response?.isSuccess == true) {
                it.onNext(response)
                it.onComplete()
            } else {
                // On a disposed emitter, RxJava would route onError to the global RxJavaPlugins
                // handler instead of a subscriber, so the call is skipped.
                if (!it.isDisposed) {
                    it.onError(ApiException(response?.error))
                }
            }
        }
    }

    /**
     * retryCount starts at 0 from every caller and counts only automatic retries.
     * isShowLoadingView is true when the user submits a code, and false on the waiting screen,
     * which has its own spinner.
     */
    fun confirmVerification(verificationToken: String, passCode: String?, waitSeconds: Long, isShowLoadingView: Boolean, retryCount: Int) {
        // Show a loading view
        if (isShowLoadingView) {
            requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.VISIBLE
        }

        val disposable = requestVerification(verificationToken, passCode, waitSeconds)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                DebugLog.logInfo("2FactorDebug", "confirm verification: response -> $response")
                requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE
                // Dismisses before notifying, so the listener sees the dialog already closing.
                // confirmVerificationMethod notifies first and then dismisses.
                dismiss()
                mLoginListener?.onLoginResponse(loginInfo, response)
            }, { error ->
                DebugLog.logInfo("2FactorDebug", "confirm verification: error -> $error")
                requireView().findViewById<FrameLayout>(R.id.loadingView).visibility = View.GONE

                // An ApiException without apiError falls through to the generic failure at the
                // end.
                if (error is ApiException) {
                    error.error?.let {
                        // Message code 244 triggers a silent retry with the same arguments.
                        // Failures at counts 0, 1 and 2 retry with 1, 2 and 3, so a fourth 244 at
                        // count 3 gives up, which makes four requests in all.
                        if (it.messageCode == 244) {
                            if (retryCount < 3) {
                                confirmVerification(
                                    verificationToken,
                                    passCode,
                                    waitSeconds,
                                    false,
                                    retryCount + 1
                                )
                            } else {
                                dismiss()
                                mLoginListener?.onLoginResponse(loginInfo, LoginResult(false, null, LoggedInAccount(it)))
                            }
                            return@subscribe
                        }

                        dismiss()
                        mLoginListener?.onLoginResponse(loginInfo, LoginResult(false, null, LoggedInAccount(it)))
                        return@subscribe
                    }
                }
                // no API error details available
                dismiss()
                mLoginListener?.onLoginResponse(loginInfo, LoginResult(false, null, null))
            })

        disposable.addTo(rxDisposables)
    }

    fun requestVerification(verificationToken: String, passCode: String?, waitSeconds: Long):
            Observable<LoginResult> {
        return Observable.create<LoginResult> {
            val body = hashMapOf("verificationToken" to verificationToken)
            passCode?.let {
                body["passcode"] = it
            }

            // Without a passcode the server may hold the request open, so a client is built with
            // connect and read timeouts of waitSeconds. For example, 60 lets the call wait up to
            // 60 seconds for each phase.
            if (passCode == null) {
                blockingHttpClient = OkHttpClient.Builder()
                    .connectTimeout(waitSeconds, TimeUnit.SECONDS)
                    .readTimeout(waitSeconds, TimeUnit.SECONDS)
                    .build()
            }

            val response = ApiHelper.post(
                ApiUrls.buildUrl("api/login/verification"),
                body,
                blockingHttpClient)

            // A success still carries response.error, wrapped in LoggedInAccount when present,
            // next to the response data.
            if (response?.isSuccess == true) {
                it.onNext(
                    LoginResult(
                        true,
                        response.data,
                        response.error?.let { LoggedInAccount(it) }))
                it.onComplete()
            } else {
                if (!it.isDisposed) {
                    it.onError(ApiException(response?.error))
                }
            }
        }
    }

    /**
     * Acts only when the activity has a focused view and the input method is active.
     * HIDE_NOT_ALWAYS lets a keyboard that was explicitly forced open stay up.
     */
    fun hideKeyboard() {
        activity?.run {
            if (currentFocus != null) {
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (inputMethodManager.isActive) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
    }

    companion object {
        private val EXTRA_VERIFICATION = "EXTRA_VERIFICATION"
        /**
         * The verification goes into the arguments bundle, so it survives fragment recreation.
         * loginInfo is set directly as a property.
         */
        fun newInstance(verification: TwoStepVerification, loginInfo: LoginRequest): TwoStepVerificationDialog {
            val dialog = TwoStepVerificationDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_VERIFICATION, verification)
                }
                this.loginInfo = loginInfo
            }

            return dialog
        }
    }
}
