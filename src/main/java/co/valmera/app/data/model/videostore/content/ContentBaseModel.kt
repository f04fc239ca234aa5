package co.valmera.app.data.model.videostore.content

import co.valmera.app.data.model.videostore.course.Label
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import constants.AppConstants
import java.io.Serializable

/**
 * Serializable so the model can be passed whole; every field type, including the nested
 * ContentFolderResourceModel and Label, must stay Serializable or serialization fails at runtime.
 * Most numeric fields default to -1, which stays distinct from the 0 and 1 flag values.
 */
class ContentBaseModel: Serializable {

    /**
     * The id of the content
     */
    @SerializedName("id")
    var id: Int = -1

    /**
     * The number of live videos of the course
     */
    @SerializedName("courseLiveVideos")
    var courseLiveVideos: Int? = -1

    /**
     * The type of content
     */
    @SerializedName("contentType")
    var type: Int = -1

    /**
     * The name of the content if any can be provided here
     */
    @SerializedName("name")
    var name: String? = null

    /**
     * The course id of the content
     */
    @SerializedName("courseId")
    var courseId: Int = -1

    /**
     * The description of the content if any can be provided here
     */
    @SerializedName("description")
    var description: String? = null

    /**
     * A tag can be provided for the content which would be shown next to the content
     */
    @SerializedName("tag")
    var tag: Label? = null

    /**
     * A first emblem can be provided for the content which would be shown next to the content
     */
    @SerializedName("emblem", alternate = ["emblem1"])
    var emblem: Label? = null

    /**
     * A second emblem can be provided for the content which would be shown next to the content
     */
    @SerializedName("emblem2")
    var emblem2: Label? = null

    /**
     * A third emblem can be provided for the content which would be shown next to the content
     */
    @SerializedName("emblem3")
    var emblem3: Label? = null

    /**
     * A separate emblem for trial content
     */
    @SerializedName("emblemTrial")
    var emblemTrial: Label? = null

    /**
     * A scheduled message for the content
     */
    @SerializedName("scheduledMessage")
    var scheduledMessage: String? = null

    /**
     * For the content like assessment URLs we also need some identifier which is dealt by vidKey
     */
    @SerializedName("vidKey")
    var vidKey: String? = null

    /**
     * Whether the content is a preview
     */
    @SerializedName("isPreview")
    var isPreview: Int = -1

    /**
     * Whether the content is locked
     */
    @SerializedName("isLocked")
    var locked: Int = AppConstants.YesNo.YES.value

    /**
     * A downloadable content can be downloaded
     */
    @SerializedName("isDownloadable")
    var isDownloadable: Int? = 0

    /**
     * The status of the content and might be different for different type of content
     */
    var status: Int? = -1

    /**
     * The expiry date of content
     */
    @SerializedName("expiryDate")
    var expiryDate: Long? = null

    /**
     * In case of content such as video or pdf we need the url for the content to be played or downloaded
     */
    @SerializedName("url")
    var url: String? = null

    /**
     * The watermark image URL, kept apart from url so the content and its overlay can be loaded
     * separately.
     */
    @SerializedName("watermarkUrl")
    var watermarkUrl: String? = null

    /**
     * The thumbnail url is the image carrier url to be shown as thumbnail of the content
     */
    @SerializedName("thumbnailUrl")
    var thumbnailUrl: String? = null

    /**
     * The duration of the content if any can be provided here
     */
    @SerializedName("duration")
    var duration: String? = null

    /**
     * For a content we can have a last seek time which says the time till the user has played the content
     */
    @SerializedName("lastSeek")
    var lastSeek: Long? = null

    /**
     * For doubt and assessment type of content we need the number of attempts
     */
    @SerializedName("totalAttempts")
    var totalAttempts: Int = 0

    /**
     * For doubt and assessment type of content we need the number of attempts remaining
     */
    @SerializedName("numberOfAttemptsRemaining")
    var numberOfAttemptsRemaining: Int = 0

    /**
     * For doubt and assessment type of content the name of the creator if needed
     */
    @SerializedName("createdByText")
    var createdByText: String? = null

    /**
     * For doubt and assessment type of content needs the time when it is created
     */
    @SerializedName("createdAt")
    var createdAt: String? = null

    /**
     * For assessment we can have custom tag which can be specified to shown next to the assessment
     */
    @SerializedName("thresholdText")
    var thresholdText: String? = null


    /**
     * Colour paired with thresholdText; both are nullable, so callers must fall back when either
     * is absent.
     */
    @SerializedName("thresholdColor")
    var thresholdColor: String? = null
    /**
     * The maximum marks of the assessment
     */
    @SerializedName("maxMarks")
    var maxMarks: Float? = null

    /**
     * The marks scored in the assessment
     */
    @SerializedName("scoredMarks")
    var scoredMarks: Float? = null

    /**
     * The url of the test
     */
    @SerializedName("URL")
    var testUrl: String? = null

    /**
     * Nullable like testUrl; a null value means there is no solution link to show.
     */
    @SerializedName("solutionUrl")
    var solutionUrl: String? = null

    /**
     * Test id is used for specifying the test id of the test which is required when the type of the video is a test
     */
    @SerializedName("testId")
    var testId: String? = null

    /**
     * The type of the video, such as test or live video
     */
    @SerializedName("videoType")
    var videoType: String? = null

    /**
     * Action type is used to specifying the action button and its text for a content
     */
    @SerializedName("actionType")
    var actionType: String? = null

    /**
     * The type of the format such as pdf, doc, xls and so on
     */
    @SerializedName("format")
    var format: String? = null

    /**
     * Whether the content is owned
     */
    @SerializedName("isOwn")
    var isOwn: Int = -1

    /**
     * The order of the content
     */
    @SerializedName("orderData")
    var orderData: Int = -1

    /**
     * The course id of the content's course
     */
    @SerializedName("contentCourseId")
    var contentCourseId: Int = -1

    /**
     * The name of the course to which the test belong
     */
    @SerializedName("courseName")
    var courseName: String? = null

    /**
     * The color of the video count
     */
    @SerializedName("videoCountColor")
    var videoCountColor: String? = null

    /**
     * The color of the video duration
     */
    @SerializedName("videoDurationColor")
    var videoDurationColor: String? = null

    /**
     * The text to be shown for video count
     */
    @SerializedName("videoCountKey")
    var videoCountKey: String? = null

    /**
     * The text to be shown for video duration
     */
    @SerializedName("videoDurationKey")
    var videoDurationKey: String? = null

    /**
     * Nullable with a -1 default, so callers must handle null as well as -1 when no source type
     * was given.
     */
    @SerializedName("sourceType")
    var sourceType: Int? = -1

    /**
     * Whether the content can be deleted by this app or not
     */
    @SerializedName("isDeletable")
    var isDeletable: Int = -1

    /**
     * Whether the content can be edited by this app or not
     */
    @SerializedName("isEditable")
    var isEditable: Int = -1

    /**
     * built specific for folder type
     */
    @SerializedName("resources")
    var contentFolderResourceModel: ContentFolderResourceModel? = null

    /**
     * The duration of the content in milliseconds
     */
    @SerializedName("durationInMiliSecond")
    var durationInMiliSecond: Long = -1

    /**
     * Nullable; callers must check for null before passing it on with a request.
     */
    @SerializedName("cmsAccessToken")
    var cmsAccessToken: String? = null

    /**
     * Int flag, not Boolean, so the value may be -1, null, or a yes/no value; compare it against
     * AppConstants.YesNo rather than testing truthiness.
     */
    @SerializedName("isAgora")
    var isAgora: Int? = -1

    /**
     * Same tri-state Int flag as isAgora: -1 when unset, null if the key is sent as null.
     */
    @SerializedName("securedDownloads")
    var securedDownloads: Int? = -1

    /**
     * The number of videos available in a folder
     */
    @SerializedName("videoCountAvailable")
    var videoCountAvailable: Int? = -1

    /**
     * The max number of videos available
     */
    @SerializedName("videoMaxCount")
    var videoMaxCount: Int? = -1

    /**
     * The max duration available in a folder
     */
    @SerializedName("videoDurationAvailable")
    var videoDurationAvailable: Long? = -1

    /**
     * The max duration available
     */
    @SerializedName("videoMaxDuration")
    var videoMaxDuration: Long? = -1

    /**
     * If this flag is yes then we have to specify the max limit
     */
    @SerializedName("isSamplingEnabled")
    var isSamplingEnabled: Int = -1

    /**
     * The sampling duration to be used for preview of a module if any is present
     */
    @SerializedName("samplingDuration")
    var samplingDuration: Long = -1

    /**
     * Defaults to NO rather than -1, so a missing key reads as a definite "no".
     */
    @SerializedName("host")
    var host = AppConstants.YesNo.NO.value

    /**
     * Defaults to NO, like host, so an absent key is treated as not global.
     */
    @SerializedName("isGlobalCourse")
    var isGlobalCourse = AppConstants.YesNo.NO.value

    /**
     * The Kotlin name differs from the key "isNative"; renaming the property does not change the
     * key it maps to.
     */
    @SerializedName("isNative")
    var isTestNative = AppConstants.YesNo.NO.value

    /**
     * The type is inferred as Int from -1, which marks an unset test type.
     */
    @SerializedName("typeOfTest")
    var typeOfTest = -1

    /**
     * Kept apart from courseId and contentCourseId; all three default to -1 independently.
     */
    @SerializedName("originalCourseId")
    var originalCourseId:Int = -1

    /**
     * Separate from locked, which defaults to YES; this one defaults to -1, so the two can
     * disagree when keys are missing.
     */
    @SerializedName("isLockedForStudent")
    var isLockedForStudent:Int = -1

    /**
     * A value of -1 means no live session id was supplied.
     */
    @SerializedName("liveSessionId")
    var liveSessionId:Int = -1

    /**
     * Carries no key annotation, unlike its neighbours, so it keeps its NO default unless set in
     * code.
     */
    var isPDFEncrypted: Int? = AppConstants.YesNo.NO.value

    /**
     * Defaults to NO, so a missing key is read as not allowing the PDF to be downloaded outside
     * the app.
     */
    @SerializedName("isAllowOutSideAppPdfDownload")
    var isAllowOutSideAppPdfDownload = AppConstants.YesNo.NO.value

    /**
     * Plain 0 default instead of -1 or a YesNo value, so an absent key reads as 0.
     */
    @SerializedName("isNewService")
    var isNewService: Int = 0


    /**
     * Must itself be Serializable, because ContentBaseModel holds it in
     * contentFolderResourceModel.
     */
    class ContentFolderResourceModel : Serializable {

        /**
         * Counts default to 0, so an empty folder and an absent key look the same.
         */
        @Expose
        @SerializedName("videos")
        var videos: Int = 0

        /**
         * Defaults to 0, the same as videos.
         */
        @Expose
        @SerializedName("tests")
        var tests: Int = 0

        /**
         * Defaults to 0, the same as videos.
         */
        @Expose
        @SerializedName("files")
        var files: Int = 0
    }
}
