package co.valmera.app.ui.parent.home

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.MenuItem
import j.c.a.a.a.q.k.f_2
import j.c.a.a.a.q.l.d_2

// Sets a loaded bitmap as the icon of a bottom navigation menu item
class MenuIconTarget(
    private val activity: ParentHomeActivity,
    private val menuItemId: Int
) : f_2<Bitmap>() {

    override fun onResourceReady(
        resource: Bitmap,
        transition: d_2<in Bitmap>?
    ) {
        val item: MenuItem = activity.binding.bottomView.menu.findItem(menuItemId) ?: return
        item.icon = BitmapDrawable(activity.resources, resource)
    }
}
