package helpers

import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import java.util.UUID

/** Facts about this build and run of the app: the organisation it is made for, its session id. */
object AppInfo {
    /** One id for each start of the process. */
    val sessionId: String = UUID.randomUUID().toString()

    /** The code of the organisation that this app is built for (the org_code setting). */
    @JvmStatic
    fun getOrgCode(): String = ValmeraApplication.appContext.getString(R.string.org_code)

    /** The id of that organisation (the org_id setting). */
    @JvmStatic
    fun getOrgId(): String = ValmeraApplication.appContext.getString(R.string.org_id)

    /** This build's version name (the manifest's versionName). */
    @JvmStatic
    fun getVersionName(): String = packageInfo().versionName ?: ""

    /** This build's version code (the manifest's versionCode), as text. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getVersionCode(): String = packageInfo().versionCode.toString()

    private fun packageInfo() = ValmeraApplication.appContext.packageManager
        .getPackageInfo(ValmeraApplication.appContext.packageName, 0)
}
