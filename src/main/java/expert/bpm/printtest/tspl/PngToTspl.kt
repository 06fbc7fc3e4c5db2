/*
 * Turns PNG bytes into a 1-bit image sized for a label. It decodes the PNG, scales it to the dot
 * width for the given millimetres while keeping the aspect ratio, reads the ARGB pixels, and
 * passes them to TsplPacking for thresholding and packing. A decode failure or a non-positive size
 * returns null instead of throwing.
 */
package expert.bpm.printtest.tspl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

/**
 * Декодирует PNG, масштабирует под ширину этикетки в мм через [TsplPacking.mmToDots]
 * и упаковывает в 1bpp для TSPL BITMAP.
 */
internal object PngToTspl {

    /**
     * @param threshold 0..255: пиксели с яркостью ниже порога считаются чёрными.
     */
    fun decodeAndPack(pngBytes: ByteArray, widthMm: Double, threshold: Int = 128): PackedImage? {
        val src = try {
            BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
        } catch (e: Exception) {
            null
        } ?: return null

        if (src.width <= 0 || src.height <= 0) {
            src.recycle()
            return null
        }

        val targetWidthPx = TsplPacking.mmToDots(widthMm)
        if (targetWidthPx <= 0) {
            src.recycle()
            return null
        }

        val scale = targetWidthPx.toDouble() / src.width.toDouble()
        // Height uses the same scale and is clamped to at least one row; e.g. a 400×300 source at
        // 58 mm (464 dots) gives scale 1.16 and height 348.
        val targetHeightPx = max(1, Math.round(src.height * scale).toInt())

        val scaled = if (targetWidthPx == src.width && targetHeightPx == src.height) {
            src
        } else {
            Bitmap.createScaledBitmap(src, targetWidthPx, targetHeightPx, /* filter = */ true)
        }

        val argb = IntArray(targetWidthPx * targetHeightPx)
        scaled.getPixels(argb, 0, targetWidthPx, 0, 0, targetWidthPx, targetHeightPx)

        val packed = TsplPacking.packBitsFromArgb(argb, targetWidthPx, targetHeightPx, threshold)

        // The scaled copy is recycled only when it is a separate bitmap, because src is freed on
        // the next line.
        if (scaled !== src) scaled.recycle()
        src.recycle()

        return PackedImage(widthPx = targetWidthPx, heightPx = targetHeightPx, bytes = packed)
    }
}
