package emoji

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.provider.FontRequest
import android.provider.FontsContract
import app.vision.TaskRunnable
import emojidata.EmojiMetadata

/**
 * Loads the emoji font [request] names from its font provider, with its emoji metadata, on a
 * background thread; the result goes to the callback given to [load].
 */
class FontMetadataLoader(val context: Context, private val request: FontRequest) {
    val lock = Any()
    var callback: Callback? = null
    private var thread: HandlerThread? = null

    interface Callback {
        fun onLoaded(metadata: EmojiMetadata)

        fun onFailed(t: Throwable?)
    }

    /** Starts loading on the loader's thread; [callback] hears the result there. */
    fun load(callback: Callback) {
        synchronized(lock) {
            this.callback = callback
            val loaderThread = thread ?: HandlerThread("emojiCompat").also {
                it.start()
                thread = it
            }
            Handler(loaderThread.looper).post(TaskRunnable(this, 26))
        }
    }

    /** Asks the font provider for the font; the first font found, or throws when none is. */
    fun fetchFont(): FontsContract.FontInfo {
        val result = FontsContract.fetchFonts(context, null, request)
        if (result.statusCode != FontsContract.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Drops the callback and ends the loader's thread once its queue is done. */
    fun cleanUp() {
        synchronized(lock) {
            callback = null
            thread?.quitSafely()
            thread = null
        }
    }
}
