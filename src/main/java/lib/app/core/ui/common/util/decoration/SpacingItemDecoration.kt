package lib.app.core.ui.common.util.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Puts [spacing] pixels between the rows of a list of [columns] columns. */
class SpacingItemDecoration(private val spacing: Int, private val columns: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position >= columns) outRect.top = spacing
        if (position % columns != 0) outRect.left = spacing
    }
}
