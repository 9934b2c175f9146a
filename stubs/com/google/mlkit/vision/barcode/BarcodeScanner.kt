/*
 * Stand-in for ML Kit's BarcodeScanner: it decodes the luminance (Y plane) of the input's camera
 * image with zxing and settles the returned Task with the barcodes found (none is an empty list).
 * A closed scanner fails the Task, as ML Kit does.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

/**
 * Decodes the Y plane of the input's media image with zxing and settles the task before process
 * returns, ignoring rotationDegrees; ML Kit instead runs detection on a background thread and
 * takes the rotation into account.
 */
class BarcodeScanner internal constructor() : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<List<Barcode>> {
        val source = TaskCompletionSource<List<Barcode>>()
        if (closed) {
            source.setException(IllegalStateException("This detector is already closed!"))
            return source.task
        }
        try {
            source.setResult(decode(image))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    override fun close() {
        closed = true
    }

    private fun decode(image: InputImage): List<Barcode> {
        val media = image.mediaImage
        val plane = media.planes[0]
        val buffer = plane.buffer.duplicate()
        val luminance = ByteArray(buffer.remaining())
        buffer.get(luminance)
        val source = PlanarYUVLuminanceSource(
            luminance, plane.rowStride, media.height, 0, 0, media.width, media.height, false
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { Barcode(it.text, FORMATS[it.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN) }
    }

    private companion object {
        val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
            BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
            BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
            BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
            BarcodeFormat.ITF to Barcode.FORMAT_ITF,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
            BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        )
    }
}
