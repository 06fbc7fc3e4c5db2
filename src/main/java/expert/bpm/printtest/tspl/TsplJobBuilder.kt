/*
 * Produces raw TSPL command byte streams: a bitmap job that places packed 1-bit image data between
 * an ASCII header and a PRINT trailer, and a fixed test label drawn with text, QR and box
 * commands. buildBitmapJob checks the buffer size, reuses buildBitmapHeader, then joins header,
 * image bytes and trailer with concat. All command text is encoded as US-ASCII, and every command
 * line ends in CRLF.
 */
package expert.bpm.printtest.tspl

/** Сборка байтовых TSPL-заданий для принтера. */
internal object TsplJobBuilder {
    private const val CRLF = "\r\n"

    /**
     * Заголовок (SIZE/GAP/DENSITY/DIRECTION/CLS/`BITMAP 0,0,widthBytes,height,0,`), сырые байты, CRLF, `PRINT 1,1`, CRLF.
     *
     * @param widthPx ширина в точках; на строку уходит ceil(widthPx/8) байт — см. [TsplPacking.bytesPerRow].
     * @param packedBits 1 bit/pixel, 1 = белый
     */
    fun buildBitmapJob(
        widthMm: Int,
        heightMm: Int,
        gapMm: Int,
        density: Int,
        widthPx: Int,
        heightPx: Int,
        packedBits: ByteArray,
        direction: Int = 0
    ): ByteArray {
        val widthBytes = TsplPacking.bytesPerRow(widthPx)
        // The header announces widthBytes and heightPx, so the data must match that count exactly;
        // e.g. 464×348 dots needs 58*348 = 20184 bytes, otherwise require throws
        // IllegalArgumentException.
        require(packedBits.size == widthBytes * heightPx) {
            "packedBits.size (${packedBits.size}) != widthBytes*heightPx (${widthBytes * heightPx})"
        }

        val header = buildBitmapHeader(widthMm, heightMm, gapMm, density, widthBytes, heightPx, direction)
        val trailer = StringBuilder().apply {
            // This CRLF ends the BITMAP command line that the raw bytes continue, separating it
            // from PRINT.
            append(CRLF)
            append("PRINT 1,1").append(CRLF)
        }.toString()

        // PRINT 1,1: 1 комплект, 1 копия.
        return concat(
            header.toByteArray(Charsets.US_ASCII),
            packedBits,
            trailer.toByteArray(Charsets.US_ASCII)
        )
    }

    /**
     * Только заголовок; заканчивается на `BITMAP ...,0,`, данные изображения идут сразу следом.
     */
    fun buildBitmapHeader(
        widthMm: Int,
        heightMm: Int,
        gapMm: Int,
        density: Int,
        widthBytes: Int,
        heightPx: Int,
        direction: Int = 0
    ): String {
        return buildString {
            append("SIZE ").append(widthMm).append(" mm,").append(heightMm).append(" mm").append(CRLF)
            append("GAP ").append(gapMm).append(" mm,0").append(CRLF)
            append("DENSITY ").append(density).append(CRLF)
            // DIRECTION 0 — без переворота; 1 — 180°.
            append("DIRECTION ").append(direction).append(CRLF)
            append("CLS").append(CRLF)
            // The trailing comma after mode 0 is deliberate: the raw bitmap bytes are appended
            // directly after it, with no newline.
            append("BITMAP 0,0,").append(widthBytes).append(',').append(heightPx).append(",0,")
        }
    }

    /**
     * Тестовая этикетка: текст, QR-код и рамка с отступом 10 точек. Размеры задаются в мм.
     */
    fun buildTestJob(
        widthMm: Int = 58,
        heightMm: Int = 40,
        gapMm: Int = 2,
        density: Int = 8
    ): ByteArray {
        // Label size in dots is used for the frame: 58 mm by 40 mm becomes 464 by 320.
        val widthPx = TsplPacking.mmToDots(widthMm.toDouble())
        val heightPx = TsplPacking.mmToDots(heightMm.toDouble())
        val marginPx = 10

        val job = StringBuilder().apply {
            append("SIZE ").append(widthMm).append(" mm,").append(heightMm).append(" mm").append(CRLF)
            append("GAP ").append(gapMm).append(" mm,0").append(CRLF)
            append("DENSITY ").append(density).append(CRLF)
            append("DIRECTION 0").append(CRLF)
            append("CLS").append(CRLF)
            // TSPL слова обёрнуты в ASCII-кавычки через "..." — НЕ через «...»
            append("TEXT 20,20,\"3\",0,1,1,\"XP-365B TSPL TEST\"").append(CRLF)
            append("QRCODE 20,60,H,4,A,0,\"https://labels.example\"").append(CRLF)
            // Frame corners sit 10 dots inside each edge, e.g. 10,10 to 454,310 for the defaults,
            // with line thickness 3.
            append("BOX ").append(marginPx).append(',').append(marginPx).append(',')
                .append(widthPx - marginPx).append(',').append(heightPx - marginPx)
                .append(",3").append(CRLF)
            append("PRINT 1,1").append(CRLF)
        }

        return job.toString().toByteArray(Charsets.US_ASCII)
    }

    /**
     * Sums the part lengths first, then copies each part in order at a running offset into one
     * array.
     */
    private fun concat(vararg parts: ByteArray): ByteArray {
        var total = 0
        for (p in parts) total += p.size
        val out = ByteArray(total)
        var offset = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, offset, p.size)
            offset += p.size
        }
        return out
    }
}
