package expert.bpm.printtest.tspl

/** Упакованное изображение (1 bit/pixel) + размеры в точках. */
internal data class PackedImage(
    val widthPx: Int,
    val heightPx: Int,
    val bytes: ByteArray
)
