package co.valmera.app.ui.shared.profile

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel

/**
 * A profile screen as the profile presenter and the section rows call it back: the profile screen
 * takes the profile's answers, the section editor its rows' and the save's. Each screen overrides
 * those it shows.
 */
interface ProfileView {
    fun onTabsLoaded(response: TabsResponseModel.TabsResponse?) {}

    fun onProfileImageUpdated(url: String) {}

    fun onProfileImageRemoved() {}

    fun onActiveStatusChanged(status: Int) {}

    fun closeScreen() {}

    fun onSaveSuccess(baseResponseModel: BaseResponseModel) {}

    fun onFileClicked(item: InfoItemModel) {}

    fun clearSubSectionValue(position: Int) {}

    fun onSubSectionUpdated(adapterPosition: Int, infoItemModel: InfoItemModel, shouldRefresh: Boolean) {}

    fun setPaymentGatewayKey(selectedPaymentGatewayKey: String) {}

    fun hideLoading()

    fun showError(message: String?)
}
