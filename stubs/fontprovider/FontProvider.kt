/* Stand-in for a downloadable-fonts provider app: answers FontsContract's queries from the fonts it holds and serves their files. */
package fontprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.FontsContract.Columns
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

class FontProvider : ContentProvider() {
    private val ids = HashMap<String, Long>()

    /** Each query asked, in order. */
    val queries = ArrayList<String?>()
    private lateinit var dir: File

    /** Starts with one emoji font, whose meta table has an "Emji" entry, under [EMOJI_QUERY]. */
    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "provided-fonts").apply { mkdirs() }
        add(EMOJI_QUERY, font("meta" to meta("Emji", "emoji metadata v1".toByteArray())))
        return true
    }

    /** Serves [bytes] as the font for [query]; returns the file it is kept in. */
    fun add(query: String, bytes: ByteArray): File {
        val id = ids.size + 1L
        ids[query] = id
        return File(dir, "$id.ttf").apply { writeBytes(bytes) }
    }

    /** One row for the query in selectionArgs: its font's id, or FONT_NOT_FOUND. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val query = selectionArgs?.firstOrNull()
        queries += query
        val cursor = MatrixCursor(arrayOf(Columns._ID, Columns.RESULT_CODE))
        val id = ids[query]
        cursor.addRow(arrayOf(id ?: 0L, if (id != null) Columns.RESULT_CODE_OK else Columns.RESULT_CODE_FONT_NOT_FOUND))
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, "${ContentUris.parseId(uri)}.ttf"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = "font/ttf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val EMOJI_QUERY = "emoji"

        /** An OpenType file of [tables] (tag to data): offset table, table records, then the 4-byte aligned tables. */
        fun font(vararg tables: Pair<String, ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            var entrySelector = 0
            while (2 shl entrySelector <= tables.size) entrySelector++
            val searchRange = 16 shl entrySelector
            data.writeInt(0x00010000)
            data.writeShort(tables.size)
            data.writeShort(searchRange)
            data.writeShort(entrySelector)
            data.writeShort(tables.size * 16 - searchRange)
            var offset = 12 + 16 * tables.size
            for ((tag, table) in tables) {
                data.write(tag.toByteArray(Charsets.US_ASCII))
                data.writeInt(checksum(table))
                data.writeInt(offset)
                data.writeInt(table.size)
                offset += (table.size + 3) and 3.inv()
            }
            for ((_, table) in tables) {
                data.write(table)
                data.write(ByteArray(((table.size + 3) and 3.inv()) - table.size))
            }
            return out.toByteArray()
        }

        /** A "meta" table with one data map: [tag] to [payload]. */
        fun meta(tag: String, payload: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.writeInt(1) // version
            data.writeInt(0) // flags
            data.writeInt(0) // reserved
            data.writeInt(1) // dataMapsCount
            data.write(tag.toByteArray(Charsets.US_ASCII))
            data.writeInt(28) // dataOffset, just past this map
            data.writeInt(payload.size)
            data.write(payload)
            return out.toByteArray()
        }

        private fun checksum(table: ByteArray): Int {
            var sum = 0
            for (i in table.indices) sum += (table[i].toInt() and 0xff) shl (24 - 8 * (i % 4))
            return sum
        }
    }
}
