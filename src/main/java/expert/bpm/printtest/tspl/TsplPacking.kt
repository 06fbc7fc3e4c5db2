package expert.bpm.printtest.tspl

/**
 * Упаковка изображения в 1bpp формат TSPL BITMAP.
 */
internal object TsplPacking {

    /** 1 mm = 8 dots (203 dpi). */
    const val DOTS_PER_MM = 8

    /**
     * Упаковка в 1bpp, формат совпадает с тем, что ждёт TSPL BITMAP:
     *   widthBytes = ceil(widthPx / 8)
     *   total bytes = widthBytes * heightPx
     *   порядок бит: MSB-first внутри байта (старший бит — самый левый пиксель)
     *   «1» = белый пиксель, «0» = чёрный.
     *
     * @param threshold значение luminance (0..255) ниже которого считаем пиксель чёрным.
     */
    fun packBitsFromArgb(
        pixels: IntArray,
        width: Int,
        height: Int,
        threshold: Int = 128
    ): ByteArray {
        require(width > 0 && height > 0) { "width/height должны быть > 0" }
        require(pixels.size == width * height) {
            "pixels.size (${pixels.size}) != width*height (${width * height})"
        }

        val widthBytes = bytesPerRow(width)
        val out = ByteArray(widthBytes * height)

        for (y in 0 until height) {
            // Output rows are padded to whole bytes, so the output stride differs from the pixel
            // stride.
            val rowBase = y * widthBytes
            val pixBase = y * width
            for (xByte in 0 until widthBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = xByte * 8 + bit
                    val isWhite = if (x < width) {
                        isWhitePixel(pixels[pixBase + x], threshold)
                    } else {
                        // Padding: считаем за белое, иначе на правом краю появится чёрная полоса.
                        true
                    }
                    if (isWhite) {
                        // MSB-first: pixel x sets bit 7 - x%8, so x=0 gives 0x80 and x=7 gives
                        // 0x01.
                        b = b or (1 shl (7 - bit))
                    }
                }
                out[rowBase + xByte] = b.toByte()
            }
        }
        return out
    }

    /** Сколько байт нужно под одну строку (выравнивание по байту + padding в хвосте). */
    fun bytesPerRow(widthPx: Int): Int = (widthPx + 7) / 8

    /** Перевод мм → точки печатающей головы. */
    fun mmToDots(mm: Double): Int = Math.round(DOTS_PER_MM * mm).toInt()

    private fun isWhitePixel(argb: Int, threshold: Int): Boolean {
        val alpha = (argb ushr 24) and 0xFF
        // Transparent PNG backgrounds print blank whatever their colour.
        if (alpha < 128) return true // прозрачный пиксель — белый
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        // Integer luma weights summing to 1000 keep the result in 0..255; pure red gives 76.
        val luminance = (299 * r + 587 * g + 114 * b) / 1000
        // A value equal to the threshold counts as white; threshold 0 makes every pixel white, 256
        // makes every opaque pixel black.
        return luminance >= threshold
    }
}
