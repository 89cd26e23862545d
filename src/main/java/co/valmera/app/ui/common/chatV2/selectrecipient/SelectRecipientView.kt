/*
 * Callbacks through which SelectRecipientPresenter reports on the main thread. onUsersLoaded
 * receives the server's matching total as selectedCount and the recipient limit as maxRecipients.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData

/** The recipient picker, as its presenter calls it back. */
interface SelectRecipientView {
    fun onUsersLoaded(isLoadMore: Boolean, users: ArrayList<ChatUser>, selectedCount: Int, maxRecipients: Int, showMessage: Boolean)

    fun onFiltersLoaded(isList: Boolean, filterData: FiltersData)

    fun finishWithResult()

    fun showError(message: String?)
}
