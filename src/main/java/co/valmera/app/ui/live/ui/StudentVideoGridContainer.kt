package co.valmera.app.ui.live.ui

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/** The videos of the students broadcasting in a live class, in a row. */
class StudentVideoGridContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VideoGridContainer(context, attrs) {

    fun addStudentVideo(uid: Int, surface: SurfaceView, isLocal: Boolean) = addUserVideo(uid, surface, isLocal)

    fun removeStudentVideo(uid: Int, isLocal: Boolean) = removeUserVideo(uid, isLocal)
}
