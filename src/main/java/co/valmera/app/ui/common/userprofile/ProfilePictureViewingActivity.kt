/*
 * Shows the profile picture named by USER_PROFILE_IMAGE full screen, titled with USER_NAME.
 */
package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.ui.date.ImageLoader
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R

/** A profile picture full screen (USER_PROFILE_IMAGE), titled with the user's name (USER_NAME). */
class ProfilePictureViewingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture_viewing)
        title = intent.getStringExtra("USER_NAME")
        val picture = findViewById<ImageView>(R.id.iv_profile_picture_full)
        // For a shared-element transition, the screen that opens this one must give its image the
        // same name, "user_image".
        ViewCompat.setTransitionName(picture, "user_image")
        ImageLoader.loadImage(picture, intent.getStringExtra("USER_PROFILE_IMAGE"))
    }
}
