/*
 * Callbacks through which CreateGroupPresenter reports to its screen on the main thread.
 * reloadParticipants follows a reply-permission change or a removal; showError follows any failed
 * request.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel

/** The create-group / group-info screen, as its presenter calls it back. */
interface CreateGroupView {
    fun reloadParticipants()

    fun onConversationCreated(conversationId: String)

    fun onParticipantsLoaded(chatResponse: ParticipantsResponseModel, isReset: Boolean, filteredList: ArrayList<ChatUser>)

    fun onGroupNameUpdated(name: String)

    fun showError(message: String?)
}
