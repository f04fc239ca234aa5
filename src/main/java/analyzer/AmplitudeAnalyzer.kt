package analyzer

/** The loudest sample (16-bit little-endian PCM) of the last buffer processed. */
class AmplitudeAnalyzer {
    @Volatile
    private var amplitude: Int? = null

    fun process(data: ByteArray?) {
        if (data == null) return
        var max = 0
        var i = 0
        while (i + 1 < data.size) {
            val sample = (data[i].toInt() and 0xff) or (data[i + 1].toInt() shl 8)
            max = maxOf(max, Math.abs(sample.toShort().toInt()))
            i += 2
        }
        amplitude = max
    }

    fun getAmplitude(): Int? = amplitude
}
