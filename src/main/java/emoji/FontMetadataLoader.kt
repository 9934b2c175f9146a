package emoji

import android.content.Context
import android.provider.FontsContract
import emojidata.EmojiMetadata

class FontMetadataLoader(val context: Context) {
    val lock = Any()
    var callback: Callback? = null

    interface Callback {
        fun onLoaded(metadata: EmojiMetadata)

        fun onFailed(t: Throwable?)
    }

    fun fetchFont(): FontsContract.FontInfo = TODO()

    fun cleanUp() {
        TODO()
    }
}
