package livesession

import android.content.Context
import live.hms.video.sdk.HMSSDK

/** The video SDK instance of the live session in progress, made anew when a session starts. */
object HmsSdkHolder {
    private var hmsSdk: HMSSDK? = null

    fun init(context: Context): HMSSDK = HMSSDK.Builder(context).build().also { hmsSdk = it }

    fun getHmsSdk(): HMSSDK? = hmsSdk
}
