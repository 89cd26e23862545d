package co.valmera.app.ui.common.notifications.landing

import android.os.Parcelable
import co.valmera.app.data.model.base.NameId
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** The screen a notification opens (a DeeplinkNavigator screen), and the item it opens there (e.g. a batch). */
@Parcelize
class LandingModel(
    @SerializedName("screen") var screen: String? = null,
    @SerializedName("nameId") var nameId: NameId? = null,
) : Parcelable
