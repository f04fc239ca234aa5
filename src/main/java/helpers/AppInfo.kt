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

    /** The installed app's version code. */
    @JvmStatic
    fun getVersionCode(): Int {
        val context = ValmeraApplication.appContext
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
    }

    /** The build flavour (the flavor_name setting). */
    @JvmStatic
    fun getFlavorName(): String = ValmeraApplication.appContext.getString(R.string.flavor_name)

    /** This build's version name (the manifest's versionName). */
    @JvmStatic
    fun getVersionName(): String {
        val context = ValmeraApplication.appContext
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /** The API version that payments report: this build's version code. */
    @JvmStatic
    fun getApiVersion(): Int = getVersionCode()
}
