package audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Hears the recorder's buffers of sound. */
interface AudioListener {
    fun onAudioData(data: ByteArray?)
}

/**
 * Records from the microphone (16 kHz, mono, 16-bit) on its own thread while started, handing
 * each buffer to the listener; a device with no usable microphone records nothing.
 */
class AudioRecorder(private val listener: AudioListener) {
    @Volatile
    private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (size <= 0) return
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        } catch (e: RuntimeException) {
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        running = true
        thread = Thread {
            val buffer = ByteArray(size)
            record.startRecording()
            while (running) {
                val started = System.nanoTime()
                val read = record.read(buffer, 0, size)
                if (read > 0) listener.onAudioData(buffer.copyOf(read))
                else if (read < 0) break
                // keep to the microphone's rate (a buffer of 16-bit mono samples lasts bytes / 2 / RATE
                // seconds) where a read returns sooner than the sound it holds
                val left = read * 1000L / 2 / RATE - (System.nanoTime() - started) / 1_000_000
                if (left > 0) Thread.sleep(left)
            }
            record.stop()
            record.release()
        }.also {
            it.isDaemon = true
            it.start()
        }
    }

    fun stop() {
        running = false
        thread = null
    }

    companion object {
        private const val RATE = 16000
    }
}
