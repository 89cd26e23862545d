package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import app.ui.date.AppConstants
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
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

    /** A logged-in user goes on to the home: a student's, or a parent's or tutor's. */
    private fun showSession() {
        val dataManager = activityComponent.dataManager()
        if (!dataManager.isLoggedIn) return
        val home = if (dataManager.userType == AppConstants.UserRoleType.STUDENT.value) StudentHomeActivity::class.java
            else ParentHomeActivity::class.java
        startActivity(Intent(this, home))
        finish()
    }
}
