/* Stand-in for ML Kit's BarcodeScanning: the entry point that makes a scanner for all formats. */
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}
