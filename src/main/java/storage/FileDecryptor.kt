package storage

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Decrypts a downloaded file into a temporary copy with the key that the native library api-keys
 * holds. That library is not part of the sources, so the key cannot be read: decrypt ends there
 * with an IOException, and callers treat the file as one they cannot open.
 */
object FileDecryptor {

    @JvmStatic
    fun decrypt(context: Context, file: File): File {
        try {
            System.loadLibrary("api-keys")
        } catch (e: UnsatisfiedLinkError) {
            throw IOException("The key of the native library api-keys is not available", e)
        }
        throw IOException("The key of the native library api-keys is not available")
    }
}
