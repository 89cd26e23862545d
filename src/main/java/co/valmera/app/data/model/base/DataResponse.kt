package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** A backend answer whose "data" is one [T]. */
class DataResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}
