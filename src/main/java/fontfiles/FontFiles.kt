package fontfiles

import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer

object FontFiles {
    fun mapFile(context: Context, uri: Uri): ByteBuffer? = TODO()
}
