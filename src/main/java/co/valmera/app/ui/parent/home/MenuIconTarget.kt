/*
 * Glide target that, once a bitmap loads, wraps it in a drawable and sets it as the icon of one
 * bottom navigation menu item. ParentHomeActivity uses it for its icon retry.
 */
package co.valmera.app.ui.parent.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import co.valmera.app.ui.base.BaseHomeActivity
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

// Sets a loaded bitmap as the icon of a bottom navigation menu item
class MenuIconTarget(
    private val activity: BaseHomeActivity,
    private val menuItemId: Int
) : SimpleTarget<Bitmap>() {

    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        // Returns quietly when the menu has no item with that id.
        val item: MenuItem = activity.homeBinding.bottomView.menu.findItem(menuItemId) ?: return
        item.icon = BitmapDrawable(activity.resources, resource)
    }
}
