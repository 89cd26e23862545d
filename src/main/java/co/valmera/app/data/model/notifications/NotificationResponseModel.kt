/*
 * Gson model for the notifications response and the notification items it lists.
 * NotificationResponse carries the item list plus the unread and scheduled counts. Each
 * NotificationData can also be passed between Android components as a Parcelable. The parcel
 * constructor and writeToParcel must handle the same fields in the same order, since Parcel stores
 * values by position, not by name.
 */
package co.valmera.app.data.model.notifications

import android.os.Parcel
import android.os.Parcelable
import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class NotificationResponseModel : BaseResponseModel() {

    @SerializedName("data")
    @Expose
    var notificationResponse: NotificationResponse? = null

    class NotificationResponse {
        @SerializedName("notificationsData")
        @Expose
        var notificationResponseList: ArrayList<NotificationData>? = null

        /**
         * Keeps -1 when the key is missing, because Gson builds this class with its no-arg
         * constructor. Callers can then tell "not sent" apart from a real count of 0.
         */
        @SerializedName("unreadCount")
        @Expose
        var unreadCount: Int = -1

        /**
         * Same -1 default as unreadCount, for the same reason.
         */
        @SerializedName("scheduledCount")
        @Expose
        var scheduledCount: Int = -1
    }

    /**
     * Parcelable item, so one notification can be handed to another screen through an Intent or
     * Bundle without parsing the JSON again.
     */
    class NotificationData() : Parcelable {

        /**
         * Reads back field by field in exactly the order writeToParcel wrote them; a field added
         * to one side must be added to the other in the same place. Values written with writeValue
         * come back as Any?, and the safe cast turns a stored null into null instead of throwing.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readValue(Int::class.java.classLoader) as? Int
            userId = parcel.readValue(Int::class.java.classLoader) as? Int
            type = parcel.readString()
            message = parcel.readString()
            sendSMS = parcel.readValue(Int::class.java.classLoader) as? Int
            key = parcel.readString()
            value = parcel.readString()
            imageName = parcel.readString()
            deeplink = parcel.readString()
            deeplinkForEdit = parcel.readString()
            isRead = parcel.readValue(Int::class.java.classLoader) as? Int
            notificationType = parcel.readString()
            scheduledAt = parcel.readString()
            imageUrl = parcel.readString()
            iconUrl = parcel.readString()
            createdBy = parcel.readString()
            createdAt = parcel.readString()
            modifiedAt = parcel.readString()
            notificationDate = parcel.readString()
            isActive = parcel.readValue(Int::class.java.classLoader) as? Int
            recipients = parcel.readString()
            tutorName = parcel.readString()
            tutorUserId = parcel.readValue(Int::class.java.classLoader) as? Int
            ctaText = parcel.readString()
        }

        /**
         * The -1 default only holds when the object is built without that key. A parceled object
         * keeps whatever value was written, including null.
         */
        @SerializedName("id")
        @Expose
        var id: Int? = -1

        @SerializedName("userId")
        @Expose
        var userId: Int? = -1

        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("message")
        @Expose
        var message: String? = null

        @SerializedName("sendSMS")
        @Expose
        var sendSMS: Int? = -1

        @SerializedName("key")
        @Expose
        var key: String? = null

        @SerializedName("value")
        @Expose
        var value: String? = null

        @SerializedName("imageName")
        @Expose
        var imageName: String? = null

        @SerializedName("deeplink")
        @Expose
        var deeplink: String? = null

        @SerializedName("deeplinkForEdit")
        @Expose
        var deeplinkForEdit: String? = null

        @SerializedName("isRead")
        @Expose
        var isRead: Int? = -1

        @SerializedName("notificationType")
        @Expose
        var notificationType: String? = null

        @SerializedName("scheduledAt")
        @Expose
        var scheduledAt: String? = null

        @SerializedName("imageUrl")
        @Expose
        var imageUrl: String? = null

        @SerializedName("iconUrl")
        @Expose
        var iconUrl: String? = null

        @SerializedName("createdBy")
        @Expose
        var createdBy: String? = null

        @SerializedName("createdAt")
        @Expose
        var createdAt: String? = null

        @SerializedName("modifiedAt")
        @Expose
        var modifiedAt: String? = null

        @SerializedName("notificationDate")
        @Expose
        var notificationDate: String? = null

        @SerializedName("isActive")
        @Expose
        var isActive: Int? = -1

        @SerializedName("recipients")
        @Expose
        var recipients: String? = null

        @SerializedName("tutorName")
        @Expose
        var tutorName: String? = null

        @SerializedName("tutorUserId")
        @Expose
        var tutorUserId: Int? = -1

        @SerializedName("ctaText")
        @Expose
        var ctaText: String? = null


        /**
         * Nullable Ints go through writeValue, which stores a type tag so null survives the round
         * trip. writeInt could not hold null. The flags argument is not used.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(id)
            parcel.writeValue(userId)
            parcel.writeString(type)
            parcel.writeString(message)
            parcel.writeValue(sendSMS)
            parcel.writeString(key)
            parcel.writeString(value)
            parcel.writeString(imageName)
            parcel.writeString(deeplink)
            parcel.writeString(deeplinkForEdit)
            parcel.writeValue(isRead)
            parcel.writeString(notificationType)
            parcel.writeString(scheduledAt)
            parcel.writeString(imageUrl)
            parcel.writeString(iconUrl)
            parcel.writeString(createdBy)
            parcel.writeString(createdAt)
            parcel.writeString(modifiedAt)
            parcel.writeString(notificationDate)
            parcel.writeValue(isActive)
            parcel.writeString(recipients)
            parcel.writeString(tutorName)
            parcel.writeValue(tutorUserId)
            parcel.writeString(ctaText)
        }

        /**
         * 0 means the parcel carries no file descriptors or other special objects.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds a Parcelable's creator through a static field named CREATOR. Naming the
         * companion object CREATOR produces that field.
         */
        companion object CREATOR : Parcelable.Creator<NotificationData> {
            override fun createFromParcel(parcel: Parcel): NotificationData {
                return NotificationData(parcel)
            }

            /**
             * Parcel fills the array afterwards; arrayOfNulls just gives it room of the asked
             * size, for example 3 slots all null.
             */
            override fun newArray(size: Int): Array<NotificationData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
