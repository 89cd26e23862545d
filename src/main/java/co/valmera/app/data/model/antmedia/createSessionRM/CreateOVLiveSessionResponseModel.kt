/*
 * Models the create-session response: Gson reads the JSON key "data" into createData, which in
 * turn carries the Session.
 */
package co.valmera.app.data.model.antmedia.createSessionRM

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CreateOVLiveSessionResponseModel(
    @SerializedName("data")
    @Expose
    val createData: CreateData
) : BaseResponseModel()
