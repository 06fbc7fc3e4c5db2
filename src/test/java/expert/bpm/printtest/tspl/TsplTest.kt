/*
 * Plain JUnit checks of the TSPL helpers with no Android runtime. One test packs ARGB rows into
 * 1-bit bytes, the other checks that a bitmap job's header, data and PRINT trailer come out in
 * order. It also checks that a job whose data size does not match its pixel size is rejected.
 */
package expert.bpm.printtest.tspl

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TsplTest {
    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val grey = 0xFF808080.toInt() // luminance 128
    /**
     * Alpha 0: in the first expected byte this pixel packs as 1, the same bit as white.
     */
    private val transparentBlack = 0x00000000

    @Test
    fun packBitsFromArgbPacksMsbFirstWithWhiteAsOne() {
        // 10 pixels: two bytes, the last six bits of the second are padding.
        val row = intArrayOf(black, white, grey, transparentBlack, black, black, black, black, white, black)
        // First byte 0x70 is 0111 0000: black, then white, grey and transparent as 1s, then four
        // blacks. Second byte 0xBF is 1011 1111: white, black, then six padding bits set to 1.
        assertArrayEquals(byteArrayOf(0x70, 0xBF.toByte()), TsplPacking.packBitsFromArgb(row, 10, 1))
        // Above the grey's luminance, the grey pixel turns black.
        assertArrayEquals(byteArrayOf(0x50, 0xBF.toByte()),
            TsplPacking.packBitsFromArgb(row, 10, 1, threshold = 129))
    }

    @Test
    fun buildBitmapJobPutsExactlyTheBitmapBetweenHeaderAndPrint() {
        // 10 pixels round up to 2 bytes per row, so 3 rows need 6 bytes, and the header reads
        // BITMAP 0,0,2,3.
        val bits = ByteArray(2 * 3) { it.toByte() }
        val job = TsplJobBuilder.buildBitmapJob(widthMm = 2, heightMm = 1, gapMm = 3, density = 8,
            widthPx = 10, heightPx = 3, packedBits = bits, direction = 1)
        val header = "SIZE 2 mm,1 mm\r\nGAP 3 mm,0\r\nDENSITY 8\r\nDIRECTION 1\r\nCLS\r\nBITMAP 0,0,2,3,0,"
        assertArrayEquals(header.toByteArray() + bits + "\r\nPRINT 1,1\r\n".toByteArray(), job)

        assertThrows(IllegalArgumentException::class.java) {
            // 5 bytes does not match the 2 × 3 = 6 the size requires, so the builder throws.
            TsplJobBuilder.buildBitmapJob(2, 1, 3, 8, widthPx = 10, heightPx = 3, packedBits = ByteArray(5))
        }
    }
}
