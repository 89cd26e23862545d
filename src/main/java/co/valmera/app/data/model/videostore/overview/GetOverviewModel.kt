package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.bundlerecommendation.Tag
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.Label
import com.google.gson.annotations.SerializedName

/**
 * A course's overview as the store, content and edit screens read it. Flags are AppConstants.ChatOption
 * values (1 yes, 0 no); amounts are in the course's currency unless a field says otherwise.
 */
class GetOverviewModel : BaseResponseModel() {

    @SerializedName("data")
    var data: OverViewModel? = null

    class OverViewModel {
        @SerializedName("course")
        var overViewCourseModel: OverViewCourseModel? = null
    }

    class OverViewCourseModel {
        @SerializedName("details")
        var details: OverviewCourseDetailModel? = null

        @SerializedName("metadata")
        var metadata: MetaData? = null

        @SerializedName("priceDetails")
        var priceDetails: PriceDetails? = null

        /** The states a physical copy of the course can be shipped to. */
        @SerializedName("states")
        var states: ArrayList<States>? = null

        @SerializedName("socialLinks")
        var socialLinks: SocialLinks? = null

        @SerializedName("createdBy")
        var createdBy: CreatedBy? = null

        @SerializedName("duration")
        var duration: Duration? = null

        @SerializedName("taxDetails")
        var taxDetails: TaxDetails? = null

        @SerializedName("videoRestrictions")
        var videoRestrictionModel: VideoRestrictionModel? = null

        @SerializedName("samplingData")
        var samplingData: SamplingData? = null

        @SerializedName("categories")
        var categories: ArrayList<CategoryResponseModel.CategoryResponse>? = null

        @SerializedName("installments")
        var installments: Installments? = null

        /** The billing state the user saved as default. */
        @SerializedName("defaultState")
        var defaultState: States? = null
    }

    class OverviewCourseDetailModel {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("description")
        var description: String? = null

        @SerializedName("thumbnail")
        var thumbnail: String? = null

        @SerializedName("label")
        var label: Label? = null

        @SerializedName("tag")
        var tag: Tag? = null

        /** Discount in percent. */
        @SerializedName("discount")
        var discount: Float? = null
    }

    /** What the viewer may do with the course and its selling state. */
    class MetaData {
        @SerializedName("price")
        var price: Number? = null

        @SerializedName("discount")
        var discount: Number? = null

        @SerializedName("hasCoupon")
        var hasCoupon: Int? = null

        @SerializedName("tncUrl")
        var tncUrl: String? = null

        @SerializedName("singlePaymentLink")
        var singlePaymentLink: String? = null

        @SerializedName("isOwn")
        var isOwn: Int? = null

        @SerializedName("isReselling")
        var isReselling: Int? = null

        @SerializedName("isPurchased")
        var isPurchased: Int? = null

        @SerializedName("isPublished")
        var isPublished: Int? = null

        @SerializedName("isFeatured")
        var isFeatured: Int = 0

        @SerializedName("isShareable")
        var isShareable: Int? = null

        @SerializedName("isMoreOptionEnabled")
        var isMoreOptionEnabled: Int? = null

        @SerializedName("toShowShareObjects")
        var toShowShareObjects: Int? = null

        @SerializedName("isRecommendedCourseAvailable")
        var isRecommendedCourseAvailable: Int? = null

        @SerializedName("canPublishCourse")
        var canPublishCourse: Int? = null

        @SerializedName("canEditCourse")
        var canEditCourse: Int? = null

        @SerializedName("canDeleteCourse")
        var canDeleteCourse: Int? = null

        @SerializedName("canMarkAsFeatured")
        var canMarkAsFeatured: Int? = null

        @SerializedName("canEditPermissions")
        var canEditPermissions: Int? = null

        @SerializedName("isPhysicalDeliveryEnabled")
        var isPhysicalDeliveryEnabled: Int? = null

        @SerializedName("tentativeDeliveryDays")
        var tentativeDeliveryDays: Int? = null

        @SerializedName("isPriceEditable")
        var isPriceEditable: Int? = null

        @SerializedName("isNameEditable")
        var isNameEditable: Int? = null

        @SerializedName("isDescriptionEditable")
        var isDescriptionEditable: Int? = null

        @SerializedName("isImageEditable")
        var isImageEditable: Int? = null

        @SerializedName("isDocDownloadable")
        var isDocDownloadable: Int? = null

        /** The survey to offer on the course page, if any. */
        @SerializedName("surveyHash")
        var surveyHash: String? = null
    }

    class PriceDetails {
        @SerializedName("coursePrice")
        var coursePrice: Float? = null

        @SerializedName("discount")
        var discount: Float? = null

        /** The price before discount; -1 when there is none to strike through. */
        @SerializedName("totalAmount")
        var totalAmount: Long? = null

        /** What the buyer pays, in hundredths of the currency unit. */
        @SerializedName("totalPayableAmount")
        var totalPayableAmount: Long = 0

        @SerializedName("isPreview")
        var isPreview: Int? = null

        @SerializedName("handlingFactor")
        var handlingFactor: Float? = null

        @SerializedName("ifFeeHandledByTutor")
        var ifFeeHandledByTutor: Int? = null

        @SerializedName("resalePricing")
        var resalePricing: ResalePricingModel? = null
    }

    /** A state of the shipping address; a blank name means none is chosen. */
    class States {
        @SerializedName("name")
        var name: String? = ""

        @SerializedName("key")
        var key: String? = null
    }

    class SocialLinks {
        @SerializedName("copyUrl")
        var copyUrl: String? = null

        @SerializedName("moreAppsText")
        var moreAppsText: String? = null

        @SerializedName("links")
        var links: ArrayList<Links>? = null
    }

    /** One app to share the course to; type is an AppConstants.ShareAppType name. */
    class Links {
        @SerializedName("type")
        var type: String? = null

        @SerializedName("appName")
        var appName: String? = null

        @SerializedName("shareUrl")
        var shareUrl: String? = null

        @SerializedName("shareText")
        var shareText: String? = null
    }

    class CreatedBy {
        @SerializedName("sharedPermissions")
        var sharedPermissions: ArrayList<ResellPermissionModel>? = null
    }

    /** How long a purchase lasts: for life, until a fixed date, or a number of days/months/years. */
    class Duration {
        @SerializedName("isLifetime")
        var isLifetime: Int? = null

        @SerializedName("isExpiryFixed")
        var isExpiryFixed: Int? = null

        @SerializedName("fixedExpiryDate")
        var fixedExpiryDate: String? = null

        @SerializedName("expiryDateValue")
        var expiryDateValue: Int? = null

        @SerializedName("expiryDateType")
        var expiryDateType: Int? = null
    }

    class TaxDetails {
        @SerializedName("ifInclude")
        var ifInclude: Int? = null
    }

    /** Limits on the course's videos; -1 means no limit. maxDuration is in milliseconds. */
    class VideoRestrictionModel {
        @SerializedName("isWebVideoAllowed")
        var isWebVideoAllowed: Int? = null

        @SerializedName("isVideoRestricted")
        var isVideoRestricted: Int? = null

        @SerializedName("maxCount")
        var videoMaxCount: Int = -1

        @SerializedName("maxDuration")
        var videoMaxDuration: Long = -1L
    }

    /** The "free sample" setting of a course and the texts that explain it. */
    class SamplingData {
        @SerializedName("headerText")
        var headerText: String? = null

        @SerializedName("text")
        var text: String? = null

        @SerializedName("hintText")
        var hintText: String? = null

        @SerializedName("showNewIcon")
        var showNewIcon: Int? = null

        @SerializedName("showHint")
        var showHint: Int? = null

        @SerializedName("isEnabled")
        var isEnabled: Int? = null

        @SerializedName("isEditable")
        var isEditable: Int? = null
    }

    class Installments {
        @SerializedName("activeInstallmentId")
        var activeInstallmentId: Int? = null
    }
}
