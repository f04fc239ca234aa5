// Stand-in for the video SDK's WebRTC renderer (org.webrtc), which no registry serves: a surface
// that keeps whether it mirrors; it renders nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    var isMirrored: Boolean = false
        private set

    fun setMirror(mirror: Boolean) {
        isMirrored = mirror
    }

    fun release() {}
}
