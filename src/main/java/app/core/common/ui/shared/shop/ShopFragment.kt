package app.core.common.ui.shared.shop

import android.os.Bundle
import app.core.common.ui.shared.store.StoreFragment

/** The older store tab (SCREEN_STORE_OLD): the same list of courses. */
class ShopFragment : StoreFragment() {

    companion object {
        fun newInstance(query: String) = ShopFragment().apply { arguments = Bundle().apply { putString(ARG_QUERY, query) } }
    }
}
