/*
 * Gathers in one flat object every user-related key Gson may find in a reply: common user data,
 * settings, and the role groups marked below. Every property is nullable, so any key missing from
 * the JSON is simply left null. Callers must check each value before use.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.CaretakerPermissionsModel
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.acceptance.PermissionAcceptance
import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, hashCode and copy() cover every property, and the two lists are
 * compared element by element. Only caretakerPermissions is a var, so it alone can be replaced on
 * an existing instance without calling copy().
 */
data class AllUserData(
    @SerializedName("user")
    val user: UserBaseModel?,

    @SerializedName("userSettings")
    val userSettings: UserLoginDetails.UserSettings?,

    // Tutor
    @SerializedName("tutorId")
    val tutorID: Int?,

    @SerializedName("experience")
    val experience: Int?,

    @SerializedName("qualification")
    val qualification: String?,


    // Premium
    @SerializedName("premiumStatus")
    val premiumStatus: Int?,

    @SerializedName("premiumExpiry")
    val premiumExpiry: Long?,

    @SerializedName("upgradeToPro")
    val upgradeToPro: UpgradeToProModel?,

    @SerializedName("premiumType")
    val premiumType: String?,


    // Caretaker
    @SerializedName("isCaretaker")
    val isCaretaker: Int?,

    @SerializedName("userCreatedDate")
    val userCreatedDate: String?,

    @SerializedName("caretakerPermissions")
    var caretakerPermissions: CaretakerPermissionsModel?,


    // Student
    @SerializedName("studentId")
    val studentID: Int?,

    @SerializedName("course")
    val course: String?,

    @SerializedName("institution")
    val institution: String?,

    // Parent
    @SerializedName("parents")
    val parents: ArrayList<UserBaseModel>?,

    @SerializedName("parentId")
    val parentID: Int?,

    @SerializedName("children")
    val children: ArrayList<StudentBaseModel>?,

    @SerializedName("acceptance")
    val permissionAcceptance: PermissionAcceptance?,

    @SerializedName("guestId")
    val guestID: Int?

)
