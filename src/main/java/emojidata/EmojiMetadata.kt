/*
 * Pairs an emoji Typeface with its metadata buffer for FontMetadataLoader callbacks.
 */
package emojidata

import android.graphics.Typeface
import java.nio.ByteBuffer

class EmojiMetadata(val typeface: Typeface, val metadata: ByteBuffer)
