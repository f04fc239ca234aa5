/*
 * Gson reads the course overview into a tree of plain holder classes. data splits into the
 * top-level metaData and the course, and the course holds details, prices, instalments, share
 * links, states, validity and video limits. Almost every field is nullable with a null default, so
 * a key the backend leaves out stays null instead of failing the parse, and callers check each
 * level. MetaData is parsed in two places, at the top and again as the course's own metadata. The
 * one computed member, isPricingEnabled, reads only priceDetails.coursePrice.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

/**
 * A course's overview (GET v2/courses/overview): {"data": {"metaData": what the viewer may do and
 * has, "course": the course with its details, prices, instalments, share links and states}}.
 */
class GetOverviewModel {
    /**
     * Null when the body has no data key, as with every other nested object here.
     */
    @SerializedName("data")
    var data: OverViewModel? = null

    class OverViewModel {
        @SerializedName("metaData")
        var metaData: MetaData? = null

        /**
         * Mapped from the key course, not from the property name: renaming the property is
         * harmless, but changing the annotation breaks the parse.
         */
        @SerializedName("course")
        var overViewCourseModel: OverViewCourseModel? = null
    }

    /** Flags are 1 (yes) or 0 (no). */
    class MetaData {
        @SerializedName("isMoreOptionEnabled") var isMoreOptionEnabled: Int? = null
        @SerializedName("canPublishCourse") var canPublishCourse: Int? = null
        @SerializedName("canEditCourse") var canEditCourse: Int? = null
        @SerializedName("canDeleteCourse") var canDeleteCourse: Int? = null
        @SerializedName("canMarkAsFeatured") var canMarkAsFeatured: Int? = null
        @SerializedName("canEditPermissions") var canEditPermissions: Int? = null
        @SerializedName("singlePaymentLink") var singlePaymentLink: String? = null
        @SerializedName("tncUrl") var tncUrl: String? = null
        @SerializedName("isPublished") var isPublished: Int? = null
        /**
         * Non-null with a default of 0, unlike the fields around it, so a missing isFeatured reads
         * as no instead of null.
         */
        @SerializedName("isFeatured") var isFeatured: Int = 0
        @SerializedName("isPurchased") var isPurchased: Int? = null
        @SerializedName("isOwn") var isOwn: Int? = null
        @SerializedName("isReselling") var isReselling: Int? = null
        @SerializedName("isShareable") var isShareable: Int? = null
        @SerializedName("isTbTest") var isTbTest: Int? = null
        @SerializedName("isPmsEnabled") var isPmsEnabled: Int? = null
        @SerializedName("toShowShareObjects") var toShowShareObjects: Int? = null
        @SerializedName("hasCoupon") var hasCoupon: Int? = null
        @SerializedName("hasViewed") var hasViewed: Int? = null
        @SerializedName("price") var price: Long? = null
        // What the course's editor (EditCourseActivity) fills its form from and locks: 0 not editable.
        @SerializedName("discount") var discount: Long? = null
        @SerializedName("isNameEditable") var isNameEditable: Int? = null
        @SerializedName("isDescriptionEditable") var isDescriptionEditable: Int? = null
        @SerializedName("isImageEditable") var isImageEditable: Int? = null
        @SerializedName("isPriceEditable") var isPriceEditable: Int? = null
        @SerializedName("isPhysicalDeliveryEnabled") var isPhysicalDeliveryEnabled: Int? = null
        @SerializedName("tentativeDeliveryDays") var tentativeDeliveryDays: Int? = null
        @SerializedName("isDocDownloadable") var isDocDownloadable: Int? = null
        @SerializedName("taxGSTValue") var taxGSTValue: Int? = null
        @SerializedName("taxGSTEnabled") var taxGSTEnabled: Int? = null
        @SerializedName("enableTax") var enableTax: Int? = null
        @SerializedName("enableHandlingFee") var enableHandlingFee: Int? = null
        @SerializedName("contentMarketAccessStatus") var contentMarketAccessStatus: Int? = null
    }

    class OverViewCourseModel {
        @SerializedName("details") var details: OverviewCourseDetailModel? = null
        @SerializedName("priceDetails") var priceDetails: PriceDetails? = null
        /**
         * A second MetaData under the course's metadata key. It is parsed separately from
         * data.metaData and is not merged with it, so the two can hold different values.
         */
        @SerializedName("metadata") var metadata: MetaData? = null
        @SerializedName("installments") var installments: Installments? = null
        @SerializedName("socialLinks") var socialLinks: SocialLinks? = null
        @SerializedName("createdBy") var createdBy: CreatedBy? = null
        /**
         * Uses the same CategoryResponse class as the category list, so these categories can be
         * put in a Parcel as they are.
         */
        @SerializedName("categories") var categories: ArrayList<co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse>? = null
        @SerializedName("states") var states: ArrayList<States>? = null
        /** The viewer's state, when they chose one before. */
        @SerializedName("selectedState") var selectedState: States? = null
        @SerializedName("duration") var duration: Duration? = null
        @SerializedName("taxDetails") var taxDetails: TaxDetails? = null
        @SerializedName("videoRestrictions") var videoRestrictionModel: VideoRestrictions? = null
        @SerializedName("multipleValiditySelected") var multipleValiditySelected: Int? = null
        /**
         * Each plan is a Parcelable MultipleValidityModel, so a chosen plan can be passed to
         * another screen.
         */
        @SerializedName("multipleValidity") var multipleValidity: ArrayList<co.valmera.app.data.model.videostore.course.MultipleValidityModel>? = null

        /** A course with a price (not a free one). */
        fun isPricingEnabled(): Boolean = (priceDetails?.coursePrice ?: 0L) > 0L
    }

    /** A course's validity: lifetime (1), until a fixed date (MM-dd-yyyy), or expiryDateValue of expiryDateType (1 days, 2 months, 3 years). */
    class Duration {
        /**
         * All five fields are nullable and independent, and nothing here keeps them consistent;
         * readers decide which of lifetime, the fixed date, or the value and type applies.
         */
        @SerializedName("lifetime") var isLifetime: Int? = null
        @SerializedName("isExpiryFixed") var isExpiryFixed: Int? = null
        /**
         * A plain string that is not parsed here. Parse it with the MM-dd-yyyy pattern, not the
         * timetable's yyyy-MM-dd.
         */
        @SerializedName("fixedExpiryDate") var fixedExpiryDate: String? = null
        @SerializedName("expiryDateValue") var expiryDateValue: Int? = null
        @SerializedName("expiryDateType") var expiryDateType: Int? = null
    }

    class TaxDetails {
        @SerializedName("ifInclude") var ifInclude: Int? = null
    }

    /** How the course's videos may be watched: maxCount -1 and maxDuration -1 are no limit. */
    class VideoRestrictions {
        @SerializedName("isWebVideoAllowed") var isWebVideoAllowed: Int? = null
        @SerializedName("isVideoRestricted") var isVideoRestricted: Int? = null
        /**
         * Non-null with -1 as the default, so a missing key also reads as no limit. Check for -1
         * before comparing: a viewer with 3 plays tested as plays >= maxCount against -1 would
         * count as over the limit.
         */
        @SerializedName("maxCount") var videoMaxCount: Int = -1
        /**
         * Same -1 rule and default as maxCount; the value is a Long, so it is not held to the Int
         * range.
         */
        @SerializedName("maxDuration") var videoMaxDuration: Long = -1L
    }

    /** What a reseller of the course earns and may sell it for. */
    class ResalePricing {
        /**
         * All three are strings, not numbers, so callers parse them before any arithmetic; a
         * missing key leaves null.
         */
        @SerializedName("resellerMinimumPrice") var resellerMinimumPrice: String? = null
        @SerializedName("minPrice") var minPrice: String? = null
        @SerializedName("priceShare") var priceShare: String? = null
    }

    class OverviewCourseDetailModel {
        @SerializedName("id") var id: Int? = null
        @SerializedName("name") var name: String? = null
        @SerializedName("description") var description: String? = null
        @SerializedName("thumbnail") var thumbnail: String? = null
        /**
         * A Float here, while PriceDetails.discount is a Long; they come from separate keys and
         * are not checked against each other.
         */
        @SerializedName("discount") var discount: Float? = null
        @SerializedName("shareUrl") var shareUrl: String? = null
        /**
         * label and tag share the Tag shape of a text and an icon url.
         */
        @SerializedName("label") var label: Tag? = null
        @SerializedName("tag") var tag: Tag? = null
    }

    class Tag {
        @SerializedName("text") var text: String? = null
        @SerializedName("iconUrl") var iconUrl: String? = null
    }

    /** Amounts in paise; a totalAmount of -1 is a free course. */
    class PriceDetails {
        /**
         * For example, 49900 paise is 499.00 rupees. A null or 0 here makes isPricingEnabled
         * false, since it only tests coursePrice > 0.
         */
        @SerializedName("coursePrice") var coursePrice: Long? = null
        @SerializedName("discount") var discount: Long? = null
        @SerializedName("totalAmount") var totalAmount: Long? = null
        /**
         * A Float, unlike the Long amounts beside it, so it can hold a fraction; round it before
         * treating it as whole paise.
         */
        @SerializedName("totalPayableAmount") var totalPayableAmount: Float? = null
        @SerializedName("resalePricing") var resalePricing: ResalePricing? = null
        /** The internet handling charge, in percent. */
        @SerializedName("handlingFactor") var handlingFactor: Float? = null
        @SerializedName("ifFeeHandledByTutor") var ifFeeHandledByTutor: Int? = null
    }

    class Installments {
        @SerializedName("installmentId") var installmentId: Int? = null
        @SerializedName("isInstallmentEnabled") var isInstallmentEnabled: Int? = null
        @SerializedName("isInstallmentActive") var isInstallmentActive: Int? = null
        @SerializedName("activeInstallmentId") var activeInstallmentId: Int? = null
        @SerializedName("purchasedViaInstallment") var purchasedViaInstallment: Int? = null
        /** 0: no alert; 3: the alert waits for the back press. */
        @SerializedName("installmentAlertState") var installmentAlertState: Int? = null
        /**
         * Null when the backend sends no alert, whatever installmentAlertState holds.
         */
        @SerializedName("installmentAlert") var installmentAlert: InstallmentAlert? = null
        @SerializedName("installmentPaymentData") var installmentPaymentData: InstallmentPaymentData? = null
        @SerializedName("paidInstallmentSummary") var paidInstallmentSummary: PaidInstallmentSummary? = null
    }

    class InstallmentAlert {
        @SerializedName("heading") var heading: String? = null
        @SerializedName("subText") var subText: String? = null
        @SerializedName("amount") var amount: Long? = null
    }

    class InstallmentPaymentData {
        /** The amount of the next instalment, in paise. */
        @SerializedName("purchaseAmount") var purchaseAmount: Long? = null
        @SerializedName("text") var text: String? = null
    }

    class PaidInstallmentSummary {
        /**
         * The numbers of the instalments already paid. A missing key gives null, not an empty
         * list.
         */
        @SerializedName("installmentNumbers") var installmentNumbers: ArrayList<Int>? = null
        @SerializedName("successfulPaymentInfo") var successfulPaymentInfo: SuccessfulPaymentInfo? = null
    }

    class SuccessfulPaymentInfo {
        @SerializedName("heading") var heading: String? = null
        @SerializedName("subText") var subText: String? = null
        @SerializedName("button_text") var button_text: String? = null
    }

    class SocialLinks {
        @SerializedName("copyUrl") var copyUrl: String? = null
        @SerializedName("moreAppsText") var moreAppsText: String? = null
        /**
         * Each Links item is one share target; copyUrl is a separate link outside this list.
         */
        @SerializedName("links") var links: ArrayList<Links>? = null
    }

    /** A share target: its type (AppConstants.ShareType), link and text. */
    class Links {
        @SerializedName("type") var type: String? = null
        @SerializedName("iconUrl") var iconUrl: String? = null
        @SerializedName("shareUrl") var shareUrl: String? = null
        @SerializedName("shareText") var shareText: String? = null
    }

    class CreatedBy {
        @SerializedName("name") var name: String? = null
        /**
         * Parcelable SharedPermission objects, so the list can be passed to another screen.
         */
        @SerializedName("sharedPermissions") var sharedPermissions: ArrayList<SharedPermission>? = null
    }

    /**
     * Kotlin gives this class a no-argument constructor, so a missing key keeps the empty-string
     * default. An explicit JSON null still sets the property to null.
     */
    class States(
        @SerializedName("key") var key: String? = "",
        @SerializedName("name") var name: String? = ""
    )

    /** The buyer's state as they chose it before: {"data": state or null}. */
    class StateResponse {
        /**
         * Null both when the key is missing and when data is JSON null, so either way a null here
         * means there was no earlier choice.
         */
        @SerializedName("data") var data: States? = null
    }
}
