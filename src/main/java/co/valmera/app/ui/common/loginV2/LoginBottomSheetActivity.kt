/*
 * Shows a credentials field first. Once a valid mobile number or e-mail is entered, it hides the
 * field and hands the value to an OTP fragment kept under a fixed tag. The fragment reports back
 * through the two listener interfaces. A verify request goes to the view model, whose result
 * closes the screen on success. A request to change the credentials removes the fragment and shows
 * the field again. Back presses go to the fragment while it is present.
 */
package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.shared.core.ui.common.login.LoginBottomSheetActivityViewModel
import app.shared.core.ui.common.utils.isEmailValid
import app.shared.core.ui.common.utils.isMobileNumberValid
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.mark.R

/**
 * Login: asks for the mobile number or e-mail, then hosts [OtpFragment], which sends the code; the code
 * is verified here and the verified user's session is saved.
 */
class LoginBottomSheetActivity : BaseActivity(), OtpFragment.OtpHostListener, OtpFragment.OtpVerifyListener {

    companion object {
        /** A caller that only wants the code back (not a login) passes a token under this extra. */
        const val EXTRA_ACTIVITY_TOKEN = "param_activity_token"
        private const val TAG_OTP = "otp"
    }

    private lateinit var viewModel: LoginBottomSheetActivityViewModel
    private lateinit var credentialsView: View
    private lateinit var credentials: EditText

    /** Named so as not to clash with the platform's hidden Activity.getActivityToken(). */
    fun getLoginToken(): String? = intent.getStringExtra(EXTRA_ACTIVITY_TOKEN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_bottom_sheet)
        viewModel = ViewModelProvider(this, vmFactory)[LoginBottomSheetActivityViewModel::class.java]
        credentialsView = findViewById(R.id.llCredentials)
        credentials = findViewById(R.id.etCredentials)
        findViewById<Button>(R.id.btnContinue).setOnClickListener { onContinue() }
        // Only SUCCESS and ERROR act; other states are ignored. After an error the fragment's
        // verify button is reset so the code can be submitted again.
        viewModel.getVerifyResult().observe(this) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                ResourceStatus.ERROR -> {
                    showError(result.error?.localizedMessage)
                    otpFragment()?.resetVerifyButton()
                }
                else -> {
                }
            }
        }
    }

    private fun onContinue() {
        val value = credentials.text.toString().trim()
        if (!value.isMobileNumberValid() && !value.isEmailValid()) {
            showError(R.string.enter_valid_mobile_or_email)
            return
        }
        hideKeyboard()
        credentialsView.visibility = View.GONE
        // An existing OTP fragment is reused. A new one is committed with commitNow so that later
        // lookups by tag find it at once.
        val fragment = otpFragment() ?: OtpFragment.newInstance(1).also {
            supportFragmentManager.beginTransaction().add(R.id.flOtpContainer, it, TAG_OTP).commitNow()
        }
        // Email mode is chosen when the value passes the e-mail check; a value that passes only
        // the mobile check sets it to false.
        fragment.loginMode = value.isEmailValid()
        fragment.receivedCredentials = value
    }

    private fun otpFragment() = supportFragmentManager.findFragmentByTag(TAG_OTP) as OtpFragment?

    override fun onVerifyRequested(mobile: String, otp: String, otpMode: Int, sessionId: Long, loginMode: Boolean) {
        viewModel.verifyOtp(mobile, otp, otpMode, sessionId)
    }

    override fun onShowMobileFlow() = showCredentials()

    override fun onShowEmailFlow() = showCredentials()

    private fun showCredentials() {
        // Removing the fragment means the next Continue creates a fresh one.
        otpFragment()?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        credentialsView.visibility = View.VISIBLE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = otpFragment()
        if (fragment != null) fragment.navigateBack() else super.onBackPressed()
    }
}
