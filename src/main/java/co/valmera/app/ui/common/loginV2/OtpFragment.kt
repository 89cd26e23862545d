/*
 * Runs the OTP (one-time code) step of login or signup. It requests a code through
 * LoginBottomSheetActivityViewModel once receivedCredentials supplies a mobile number or email. On
 * a successful generate result it stores the session id and runs a one-second resend countdown on
 * countdownHandler; onStop cancels that countdown and onStart restarts it. A code typed by the
 * user or delivered by a local SMS broadcast goes through submitOtp. submitOtp either returns the
 * code and session id as the LoginBottomSheetActivity result, when that activity has a login
 * token, or hands them to the host's OtpVerifyListener. mobileNumber, otpMode, sessionId and
 * resendCountdown are shared across these paths.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.SmsMessage
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.shared.core.databinding.FragmentOtpBinding
import shared.app.core.ui.base.BaseFragment
import shared.app.core.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import app.shared.core.ui.common.login.LoginBottomSheetActivityViewModel
import app.shared.core.ui.common.login.ScreenNavigator
import app.shared.core.ui.common.utils.emphasize
import app.shared.core.ui.common.utils.isEmailValid
import app.shared.core.ui.common.utils.isMobileNumberValid
import app.shared.core.ui.common.utils.setEnabledState
import app.shared.core.ui.common.utils.toVisibility
import app.ui.date.AppConstants
import app.shared.core.util.DeviceIdProvider
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.mark.R
import com.google.android.gms.auth.api.phone.SmsRetriever
import kotlin.properties.Delegates

class OtpFragment : BaseFragment(), ScreenNavigator {

    companion object {
        private const val PARAM_MANUAL_OTP = "param_manual_otp"

        /**
         * The flag is read into manualOtp in onCreateView; a value of 0 in mobile mode (otpMode 0)
         * makes the Verify button refuse typed codes.
         */
        fun newInstance(enableManualOtp: Int) = OtpFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_MANUAL_OTP, enableManualOtp)
            }
        }
    }

    lateinit var otpBinding: FragmentOtpBinding
    private lateinit var viewModel: LoginBottomSheetActivityViewModel
    /**
     * Chooses which host flow navigateBack returns to, and is passed unchanged to
     * onVerifyRequested.
     */
    var loginMode: Boolean = false

    private var hostListener: OtpHostListener? = null

    interface OtpHostListener {
        fun onShowMobileFlow()
        fun onShowEmailFlow()
    }

    private var verifyListener: OtpVerifyListener? = null

    interface OtpVerifyListener {
        fun onVerifyRequested(mobile: String, otp: String, otpMode: Int, sessionId: Long, loginMode: Boolean)
    }

    private var mobileNumber: String? = null
    private var isMobileMode: Boolean = false
    private var isEmailMode: Boolean = false
    /**
     * 0 for a valid mobile number, 1 for anything else; sent with every generate, resend and
     * verify call, and checked in onCreateView to start SMS listening.
     */
    private var otpMode: Int = 0
    /**
     * Taken from the last successful generate response and sent on submit; stays 0 until a
     * response arrives.
     */
    private var sessionId: Long = 0
    /**
     * Seconds left before the resend links appear; startResendCountdown decrements it before each
     * tick, so the first value shown is 15.
     */
    private var resendCountdown: Int = 16

    // Sms observation
    private var smsReceiver: SMSBroadcastReceiver? = null

    private var activityToken: String? = null
    var handler: Handler? = null
    private val countdownHandler = Handler()
    /**
     * Set in onStop so that onStart restarts the countdown; pendingRunnable holds the latest
     * posted tick so onStop can remove it.
     */
    private var isResendPending: Boolean = false
    private var pendingRunnable: Runnable? = null
    /**
     * A fixed val; the manual-OTP link, its separator and requestManualOtp all act only when it
     * equals the YES value.
     */
    private val manualEntryConfig: Int = AppConstants.ChatOption.NO.value
    /**
     * Overwritten from the fragment arguments in onCreateView.
     */
    private var manualOtp: Int = AppConstants.ChatOption.YES.value
    /**
     * Applied only while the fragment is added and visible. Each assignment sets the mode flags
     * and reruns setupViews, which requests a new code. A value failing isMobileNumberValid gives
     * otpMode 1 and sets isEmailMode from isEmailValid. If both checks fail, the header text is
     * left unchanged but a code is still requested.
     */
    var receivedCredentials: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        if (isAdded && isVisible) {
            mobileNumber = newValue
            isMobileMode = newValue.isMobileNumberValid()
            if (!isMobileMode) {
                isEmailMode = mobileNumber!!.isEmailValid()
                otpMode = 1
            } else {
                isEmailMode = false
                otpMode = 0
            }
            setupViews(null)
        }
    }

    /**
     * Reads raw SMS PDUs from the "pdus" extra and passes the first four characters of each
     * message from a matching sender to fillOtp. The fragment property must be assigned before any
     * broadcast arrives.
     */
    class SMSReceiver : BroadcastReceiver() {
        lateinit var fragment: OtpFragment

        override fun onReceive(context: Context, intent: Intent) {
            // Returns quietly when the intent carries no PDU array.
            val pdus = intent.extras?.get("pdus") as Array<Any?>? ?: return
            val messages = arrayOfNulls<SmsMessage>(pdus.size)
            for (i in messages.indices) {
                messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                if (messages[i]?.originatingAddress!!.contains("CLASSP")) {
                    // The code is read from the matching message as its first four characters; a
                    // body shorter than four characters throws.
                    val otp = messages[i]?.messageBody?.substring(0, 4)
                    otp?.let {
                        fragment.fillOtp(it)
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host may implement either interface, both or neither; an unimplemented one stays
        // null and its calls are skipped.
        hostListener = context as? OtpHostListener
        verifyListener = context as? OtpVerifyListener
    }

    override fun navigateBack() {
        if (loginMode) {
            hostListener?.onShowEmailFlow()
        } else {
            hostListener?.onShowMobileFlow()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        otpBinding = FragmentOtpBinding.inflate(inflater, container, false)
        val rootView = otpBinding.root
        // Injection must come first because vmFactory is used on the next line.
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(LoginBottomSheetActivityViewModel::class.java)
        observeViewModel()
        arguments?.let {
            // Read before setupViews so manualOtp is in place before any input.
            manualOtp = it.getInt(PARAM_MANUAL_OTP)
        }
        // When the view is first created, mobileNumber is still null here, so no code is requested
        // until receivedCredentials is assigned.
        setupViews(rootView)
        if (otpMode == 0) {
            // The receiver is only registered in onResume, for local broadcasts with the action
            // "INTENT_FILTER_SMS". The SMS retriever task's success and failure results are only
            // logged here.
            smsReceiver = SMSBroadcastReceiver()
            startSmsRetriever()
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        smsReceiver = null
    }

    private fun startSmsRetriever() {
        val task = SmsRetriever.getClient(requireActivity()).startSmsRetriever()
        task.addOnSuccessListener {
            onSmsSuccess(it)
        }
        task.addOnFailureListener {
            onSmsFailure(it)
        }
    }

    private fun onSmsSuccess(it: Void?) {
        Log.e("SMS", "success")
    }

    private fun onSmsFailure(it: Exception) {
        Log.d("SMS", "failure")
    }

    /**
     * An inner class, so it can call the fragment's fillOtp directly. A non-null "PARAM_SMS"
     * string is filled in and submitted; any other broadcast shows a prompt to enter the code.
     */
    inner class SMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("PARAM_SMS")) {
                intent.getStringExtra("PARAM_SMS")?.let {
                    fillOtp(it)
                    return
                }
            }
            showMessage(R.string.please_enter_otp)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume so the receiver is active only while the
        // fragment is resumed.
        smsReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        smsReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it,
                    IntentFilter("INTENT_FILTER_SMS")
                )
        }
    }

    override fun onStart() {
        super.onStart()
        if (isResendPending) {
            isResendPending = false
            // Restarts with false, so a resumed countdown shows the "resend code in" text even in
            // mobile mode. It also decrements once more, so one extra second is used up.
            startResendCountdown(false)
        }
    }

    override fun onStop() {
        super.onStop()
        pendingRunnable?.let {
            countdownHandler.removeCallbacks(it)
        }
        // Set even if the countdown has already finished; in that case onStart decrements below 0
        // and the next tick shows the resend links.
        isResendPending = true
    }

    /**
     * Clears the input, disables Verify and, when the mode is known, fills in the header. It then
     * requests a code if a number or email is set.
     */
    override fun setupViews(view: View?) {
        setupClickListeners()
        viewModel.setDeviceId(getDeviceId())
        otpBinding.edtOtp.requestFocus()
        otpBinding.edtOtp.setText("")
        otpBinding.llVerifyOtp.setEnabledState(false)
        otpBinding.llVerifyOtp.updateState(false, getString(R.string.verify_otp), R.drawable.ic_lock_new)

        if (isMobileMode || isEmailMode) {
            // A mobile number is shown with a "+91-" prefix; an email is shown as it is.
            val identifier = if (isMobileMode) "+91-${mobileNumber}" else mobileNumber

            // Wraps the identifier in a black font tag so that Html.fromHtml renders it in that
            // colour inside the string resource.
            val identifierSpan = "<font color='#000000'>$identifier</font>"

            // FROM_HTML_MODE_LEGACY requires API 24; older devices use the single-argument
            // overload.
            val verificationText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, identifierSpan),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml(
                    getString(R.string.please_enter_the_4_digit_verification_code_sent_to_you_at_91, identifierSpan)
                )
            }
            otpBinding.tvOtpDesc.text = verificationText

            otpBinding.tvVerifyPhone.text = if (isMobileMode) getString(R.string.verify_your_mobile_number) else getString(R.string.verify_your_email_address)
        }

        mobileNumber?.let {
            // Called with the final argument false; requestManualOtp makes the same kind of
            // request with true.
            viewModel.generateOtp(
                it,
                "91",
                organizationId.toInt(),
                otpMode,
                false
            )
        }
        // Removing the watcher first stops repeated setupViews calls from stacking duplicate
        // watchers.
        otpBinding.edtOtp.removeTextChangedListener(otpTextWatcher)
        otpBinding.edtOtp.addTextChangedListener(otpTextWatcher)
    }

    /**
     * Enables Verify whenever the field holds any text; the length is checked only when Verify is
     * clicked.
     */
    private val otpTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(arg0: Editable) {
            updateVerifyButton()
        }
    }

    private fun getDeviceId(): String {
        return DeviceIdProvider(requireContext()).getDeviceId().orEmpty()
    }

    private fun setupClickListeners() {
        otpBinding.tvResendOtp.setOnClickListener { onResendClick(it) }
        otpBinding.edtOtp.setOnClickListener { focusView(it) }
        otpBinding.llVerifyOtp.setOnClickListener { onVerifyClick(it) }
        otpBinding.tvManualOtp.setOnClickListener { onManualOtpClick(it) }
    }

    private fun observeViewModel() {
        viewModel.getGenerateOtpResult().observe(viewLifecycleOwner, Observer { result ->
            onOtpResult(result)
        })
    }

    private fun onOtpResult(result: Resource<*>) {
        when (result.status) {
            // A success resets the countdown to 16 and starts it with false, so the timer shows
            // "resend code in" text.
            ResourceStatus.SUCCESS -> {
                val response = result.data as GenerateOtp.GenerateOtpResponse?
                response?.let { storeSessionId(it) }
                resetResendCount(false)
                startResendCountdown(false)
            }
            ResourceStatus.LOADING -> {
                if (!this.isNetworkAvailable()) {
                    showToast(R.string.no_internet_error)
                } else {
                    // While a request is in flight the resend links are hidden; the timer itself
                    // is left as it is.
                    setResendVisibility(false)
                    showToast(R.string.lbl_otp_generate_msg)
                }
            }
            ResourceStatus.ERROR -> {
                handleError(result.error?.localizedMessage)
                showToast(R.string.otp_generate_error)
                // On failure the links are shown at once, with no countdown.
                setResendVisibility(true)
            }
            else -> {
            }
        }
    }

    fun resetResendCount(isCallRetry: Boolean) {
        // Restores the starting value; the argument has no effect on the result.
        resendCountdown = 16
    }

    private fun tickResendCountdown(isMobileMode: Boolean) {
        // Returning here ends the countdown chain, because only this method posts the next tick.
        if (!isAdded || !isVisible) return
        when {
            // For example, when the displayed 1 is decremented to 0, the next tick reaches this
            // branch and shows the resend links.
            resendCountdown <= 0 -> setResendVisibility(true)
            else -> {
                otpBinding.tvResendTimer.visibility = VISIBLE
                otpBinding.tvResendTimer.setTextColor(
                    resources.getColor(R.color.gray100)
                )
                if (isMobileMode)
                    otpBinding.tvResendTimer.text =
                        getString(R.string.retry_via_call_in_seconds, resendCountdown.toString())
                else
                    otpBinding.tvResendTimer.text =
                        getString(R.string.resend_code_in, resendCountdown.toString())
                startResendCountdown(isMobileMode)
            }
        }
    }

    private fun setResendVisibility(visible: Boolean) {
        if (visible) {
            // The timer is hidden only when the links appear; hiding the links leaves the timer's
            // visibility unchanged.
            otpBinding.tvResendTimer.visibility = GONE
        }
        otpBinding.tvResendOtp.visibility = visible.toVisibility()
        if (manualEntryConfig == AppConstants.ChatOption.YES.value) {
            otpBinding.tvManualOtp.visibility = visible.toVisibility()
        }

        if (manualEntryConfig == AppConstants.ChatOption.YES.value) {
            otpBinding.tvOr.visibility = visible.toVisibility()
        }
    }

    fun onResendClick(view: View) {
        resendOtp()
    }

    private fun resendOtp() {
        // Hidden at once, so it cannot be tapped again until setResendVisibility(true) runs.
        otpBinding.tvResendOtp.visibility = GONE
        mobileNumber?.let {
            viewModel.resendOtp(
                it,
                "91",
                organizationId.toInt(),
                otpMode,
                false
            )
        }
    }

    private fun updateVerifyButton() {
        if (otpBinding.edtOtp.text.toString().isNotEmpty())
            otpBinding.llVerifyOtp.setEnabledState(true)
        else
            otpBinding.llVerifyOtp.setEnabledState(false)
    }

    private fun startResendCountdown(isCallRetry: Boolean) {
        // The value is decremented before the tick is posted, so a countdown starting at 16 first
        // shows 15 and reaches 0 about 15 seconds later. The posted tick is kept in
        // pendingRunnable so onStop can cancel it; the next tick also checks isAdded and isVisible.
        resendCountdown -= 1
        val runnable = Runnable { tickResendCountdown(isCallRetry) }
        pendingRunnable = runnable
        countdownHandler.postDelayed(runnable, 1000L)
    }

    private fun fillOtp(otp: String) {
        // Setting the text triggers the watcher, which enables Verify. submitOtp is then called
        // directly, skipping the manualOtp and length checks in verifyEnteredOtp.
        otpBinding.edtOtp.setText(otp)
        submitOtp(otp)
    }

    private fun submitOtp(otp: String) {
        // Clears anything posted on the public handler field; this is the only place it is used.
        handler?.removeCallbacksAndMessages(null)
        hideKeyboard()
        activityToken = (activity as? LoginBottomSheetActivity)?.getLoginToken()
        // With a login token the code and sessionId are returned as the activity result and the
        // activity finishes, so the verify listener is not called.
        if (activityToken != null) {
            (activity as? LoginBottomSheetActivity)?.let {
                val bundle = Bundle().apply {
                    putString("param_otp_token", otp)
                    putLong("param_session_id", sessionId)
                }
                val intent = Intent().apply {
                    putExtras(bundle)
                }
                it.setResult(Activity.RESULT_OK, intent)
                it.finish()
            }
        } else {
            if (isEmailMode) {
                otpBinding.llVerifyOtp.showLoading(
                    true,
                    getString(R.string.verifying_email)
                )
            } else {
                otpBinding.llVerifyOtp.showLoading(
                    true,
                    getString(R.string.verifying_mobile_no)
                )
            }

            mobileNumber?.let {
                if (isMobileMode)
                    // Only a mobile number is saved through the data manager; an email is not.
                    viewModel.getDataManager().saveMobileNumber(
                        it
                    )

                verifyListener?.onVerifyRequested(it, otp, otpMode, sessionId, loginMode)
                // Resets the button after 800 ms whatever the verification outcome. If
                // mobileNumber is null, the loading state set above is not reset.
                Handler().postDelayed({ resetVerifyButton() }, 800)
            }
        }
    }

    fun resetVerifyButton() {
        if (!isAdded && !isVisible) return
        otpBinding.llVerifyOtp.updateState(
            false,
            getString(R.string.verify_otp), R.drawable.ic_lock_new
        )
    }

    private fun storeSessionId(it: GenerateOtp.GenerateOtpResponse) {
        sessionId = it.getSessionId()
    }

    fun onVerifyClick(view: View) {
        verifyEnteredOtp()
    }

    private fun verifyEnteredOtp() {
        // In mobile mode with manual entry disabled through the arguments, typed codes are
        // refused; codes delivered by SMS still go through fillOtp.
        if (manualOtp == 0 && otpMode == 0) {
            showToast(R.string.manual_entry_otp_has_been_disabled_by_app_owner)
            return
        }
        val otp = otpBinding.edtOtp.text.toString()
        if (otp.isNotEmpty() && otp.length == 4) {
            // Zeroing the counter makes the next countdown tick show the resend links and lets
            // resetErrorState restore them.
            resendCountdown = 0
            submitOtp(otp)
        } else {
            otpBinding.tvErrorInfo.visibility = VISIBLE
            // An empty field shows please_enter_valid_otp; any other length, for example "123",
            // shows wrong_otp.
            if (otp.isEmpty()) otpBinding.tvErrorInfo.text =
                getString(R.string.please_enter_valid_otp) else otpBinding.tvErrorInfo.text =
                getString(R.string.wrong_otp)
            otpBinding.tvErrorInfo.emphasize()
            otpBinding.tvResendOtp.visibility = GONE
            otpBinding.tvManualOtp.visibility = GONE
            otpBinding.tvOr.visibility = GONE
            // The resend links stay hidden for 2 seconds while the error is shown, then
            // resetErrorState runs.
            Handler().postDelayed({ resetErrorState() }, 2000)
        }
    }

    private fun resetErrorState() {
        otpBinding.tvErrorInfo.visibility = GONE
        // The links come back only if the countdown has finished; otherwise the running ticks show
        // them later.
        if (resendCountdown <= 0) {
            if (manualEntryConfig == AppConstants.ChatOption.YES.value) {
                otpBinding.tvManualOtp.visibility = VISIBLE
                otpBinding.tvOr.visibility = VISIBLE
            }
            otpBinding.tvResendOtp.visibility = VISIBLE
        }
    }

    fun onManualOtpClick(view: View) {
        requestManualOtp()
    }

    private fun requestManualOtp() {
        if (manualEntryConfig == AppConstants.ChatOption.YES.value) {
            mobileNumber?.let {
                // The same resend request as resendOtp, but with the final argument true.
                viewModel.resendOtp(
                    it,
                    "91",
                    organizationId.toInt(),
                    otpMode,
                    true
                )
            }
        } else {
            showMessage(R.string.this_feature_not_available)
        }
    }

    fun focusView(view: View) {
        view.requestFocus()
    }
}
