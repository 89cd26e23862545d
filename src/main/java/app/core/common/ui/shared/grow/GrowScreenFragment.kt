package app.core.common.ui.shared.grow

import android.os.Bundle
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.ui.base.HomeListFragment

/**
 * The home and grow pages: the cards the backend gives for the page's screen and query, each opening its
 * deeplink, under the user's subscription card.
 */
class GrowScreenFragment : HomeListFragment() {

    override val listName = "cards"

    override val query: String get() = arguments?.getString(ARG_QUERY).orEmpty()

    override val screen: String get() = arguments?.getString(ARG_SCREEN).orEmpty()

    override val header: String?
        get() = arguments?.getParcelable<FixedModel>(ARG_FIXED)?.let { listOfNotNull(it.title, it.subTitle).joinToString("\n") }

    companion object {
        private const val ARG_QUERY = "ARG_QUERY"
        private const val ARG_FIXED = "ARG_FIXED"
        private const val ARG_SCREEN = "ARG_SCREEN"

        /** [showToolbar] is kept for the callers: the page is always shown inside its home. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, fixedModel: FixedModel?, showToolbar: Boolean, screen: String? = "SCREEN_GROW") =
            GrowScreenFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_QUERY, query)
                    putParcelable(ARG_FIXED, fixedModel)
                    putString(ARG_SCREEN, screen)
                }
            }
    }
}
