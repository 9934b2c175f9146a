package metadata

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Finds the emoji metadata in an OpenType font: the "Emji" data map of its "meta" table. */
object MetadataReader {
    private const val META_TAG = 0x6d657461 // "meta"
    private const val EMOJI_TAG = 0x456d6a69 // "Emji"

    /** The emoji metadata of the font in [buffer]; throws when the font has none. */
    fun read(buffer: ByteBuffer): ByteBuffer {
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        // Offset table: sfntVersion, numTables, searchRange, entrySelector, rangeShift.
        val numTables = font.getShort(4).toInt() and 0xffff
        for (i in 0 until numTables) {
            // Table records of 16 bytes: tag, checksum, offset, length.
            val record = 12 + 16 * i
            if (font.getInt(record) == META_TAG) return readEmojiData(font, font.getInt(record + 8))
        }
        throw IOException("Cannot read metadata: the font has no meta table.")
    }

    private fun readEmojiData(font: ByteBuffer, meta: Int): ByteBuffer {
        // meta table: version, flags, reserved, dataMapsCount, then maps of tag, dataOffset, dataLength.
        val count = font.getInt(meta + 12)
        for (i in 0 until count) {
            val map = meta + 16 + 12 * i
            if (font.getInt(map) == EMOJI_TAG) {
                val start = meta + font.getInt(map + 4)
                val data = font.duplicate()
                data.limit(start + font.getInt(map + 8)).position(start)
                return data.slice()
            }
        }
        throw IOException("Cannot read metadata: the meta table has no emoji data.")
    }
}
