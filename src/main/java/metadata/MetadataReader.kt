package metadata

import java.nio.ByteBuffer

object MetadataReader {
    fun read(buffer: ByteBuffer): ByteBuffer = TODO()
}
