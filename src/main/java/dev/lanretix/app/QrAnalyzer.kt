/*
 * Analyzes camera frames one at a time with ML Kit barcode scanning. Each QR code's raw value goes
 * to codeFromScan, and every result that is not null is passed to onCode.
 */
package dev.lanretix.app

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/** Streams camera frames to ML Kit and yields each LanreTix QR code found. */
class QrAnalyzer(private val onCode: (String) -> Unit) : ImageAnalysis.Analyzer {
  private val scanner = BarcodeScanning.getClient()
  /**
   * This flag stays set while a scan is running. Frames that arrive in the meantime are closed
   * without being scanned.
   */
  private val busy = AtomicBoolean(false)

  @OptIn(ExperimentalGetImage::class)
  override fun analyze(image: ImageProxy) {
    val mediaImage = image.image
    // The frame is closed on every path: here right away, or otherwise in the completion listener
    // once the scan finishes.
    if (mediaImage == null || busy.get()) { image.close(); return }
    busy.set(true)
    val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
    scanner.process(inputImage)
      .addOnSuccessListener { codes ->
        codes.forEach { b ->
          if (b.format != Barcode.FORMAT_QR_CODE) return@forEach
          // A null raw value is passed on as an empty string. One frame can call onCode several
          // times.
          codeFromScan(b.rawValue ?: "")?.let(onCode)
        }
      }
      .addOnCompleteListener { busy.set(false); image.close() }
  }
}
