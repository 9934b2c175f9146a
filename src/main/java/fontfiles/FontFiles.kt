package fontfiles

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object FontFiles {
    /** The file at [uri] mapped read-only into memory, or null when it can't be opened. */
    fun mapFile(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                val channel = input.channel
                channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            }
        }
    } catch (e: IOException) {
        null
    }
}
