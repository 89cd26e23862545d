package co.valmera.app.data.network.api

import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/** File uploads: the answer's data carries the uploaded file's URL. */
interface UploadApi {
    /** Body: fileName, mimeType and content (the file's bytes, base64). */
    @POST("v1/uploads")
    fun upload(@Body body: JsonObject): Single<JsonObject>
}
