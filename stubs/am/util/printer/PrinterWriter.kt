// Small working replacement for the am.util.printer ESC/POS receipt writer library, which is not
// served: it builds the bytes that a receipt printer reads (ESC a, ESC E, GS !, text in GBK, LF).
package am.util.printer

import java.io.ByteArrayOutputStream

/**
 * parting and width size images in the library; text needs neither.
 */
abstract class PrinterWriter(parting: Int, width: Int) {
    /** Characters that fit on one line at font size 0. */
    abstract val columns: Int

    private val data = ByteArrayOutputStream()

    fun setAlignLeft() = data.write(byteArrayOf(27, 97, 0))

    fun setAlignCenter() = data.write(byteArrayOf(27, 97, 1))

    fun setEmphasizedOn() = data.write(byteArrayOf(27, 69, 1))

    /** Size n prints each character n + 1 times as wide and as high. */
    fun setFontSize(size: Int) = data.write(byteArrayOf(29, 33, (size * 17).toByte()))

    fun print(text: String) = data.write(text.toByteArray(charset("GBK")))

    fun printLineFeed() = data.write(10)

    /** Puts left at the start of the line and right at its end, at least one space apart. */
    fun printInOneLine(left: String, right: String, textSize: Int) {
        val space = columns / (textSize + 1) - widthOf(left) - widthOf(right)
        print(left + " ".repeat(space.coerceAtLeast(1)) + right)
    }

    fun getDataAndClose(): ByteArray {
        data.close()
        return data.toByteArray()
    }

    private fun widthOf(text: String) = text.length + text.count { isChinese(it) }

    companion object {
        private val wideBlocks = setOf(
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
            Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
            Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
        )

        /** True for the wide CJK characters that take two columns on the paper. */
        fun isChinese(c: Char) = Character.UnicodeBlock.of(c) in wideBlocks
    }
}

class PrinterWriter58mm(parting: Int, width: Int) : PrinterWriter(parting, width) {
    override val columns = 32
}

class PrinterWriter80mm(parting: Int, width: Int) : PrinterWriter(parting, width) {
    override val columns = 48
}
