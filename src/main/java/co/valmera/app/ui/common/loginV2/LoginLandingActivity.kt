package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/** The app's start: a logged-out user is taken to the OTP login; a logged-in user goes on to the app. */
class LoginLandingActivity : BaseActivity() {

    companion object {
        const val REQUEST_LOGIN = 4101

        fun createIntent(context: Context) = Intent(context, LoginLandingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_landing)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            startActivityForResult(Intent(this, LoginBottomSheetActivity::class.java), REQUEST_LOGIN)
        }
        showSession()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            showSession()
        }
    }

    private fun showSession() {
        val dataManager = activityComponent.dataManager()
        val loggedIn = dataManager.isLoggedIn
        findViewById<TextView>(R.id.tvWelcome).text = if (loggedIn)
            getString(R.string.logged_in_as, dataManager.currentUser.name) else getString(R.string.welcome_to_app)
        findViewById<Button>(R.id.btnLogin).visibility = if (loggedIn) View.GONE else View.VISIBLE
    }
}
