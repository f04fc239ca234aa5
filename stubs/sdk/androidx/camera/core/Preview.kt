// Stand-in for CameraX (androidx.camera, not served here): the preview use case. The stand-in has
// no camera frames; it keeps the surface it would draw into.
package androidx.camera.core

class Preview private constructor() {
    interface SurfaceProvider

    private var provider: SurfaceProvider? = null

    fun hasSurfaceProvider(): Boolean = provider != null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
