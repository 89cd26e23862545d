/*
 * Narrows the generic title list to video templates. The base adapter shows each template's name,
 * and a tap reaches the listener given to setListener.
 */
package app.ui.grow.adapter

import co.valmera.app.data.model.grow.videos.VideoTemplate

/** A category's video templates, by name. */
class TemplateAdapter : TitleAdapter<VideoTemplate>({ it.name }) {

    interface OnTemplateClickListener {
        fun onTemplateClick(videoTemplate: VideoTemplate)
    }

    fun setListener(listener: OnTemplateClickListener) {
        onClick = { listener.onTemplateClick(it) }
    }

    fun updateList(list: ArrayList<VideoTemplate>) = update(list)
}
