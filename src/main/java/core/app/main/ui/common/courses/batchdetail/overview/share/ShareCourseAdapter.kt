/*
 * Lists share links as text rows. setLinks replaces the whole list and redraws it, and a tap hands
 * that row's link to the listener.
 */
package core.app.main.ui.common.courses.batchdetail.overview.share

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.date.AppConstants
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.mark.R

/** The apps a course can be shared to, one icon each; "more apps" is labelled with the given text. */
class ShareCourseAdapter(private val listener: ShareLinkListener) : RecyclerView.Adapter<ShareCourseAdapter.Holder>() {

    interface ShareLinkListener {
        fun onEventClick(link: GetOverviewModel.Links)
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The adapter's own list: setLinks clears it and copies the given items, so later changes to
     * the caller's list are not seen until the next setLinks.
     */
    private val links = ArrayList<GetOverviewModel.Links>()
    private var moreAppsText: String? = null

    fun setLinks(links: ArrayList<GetOverviewModel.Links>, moreAppsText: String?) {
        this.links.clear()
        this.links.addAll(links)
        this.moreAppsText = moreAppsText
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_share_app, parent, false) as TextView)

    override fun getItemCount() = links.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val link = links[position]
        // A MOREAPPS row shows moreAppsText, or its own app name when that text is null; every
        // other row shows its app name.
        holder.text.text = if (link.type == AppConstants.ShareAppType.MOREAPPS.name) moreAppsText ?: link.appName else link.appName
        holder.text.setOnClickListener { listener.onEventClick(link) }
    }
}
