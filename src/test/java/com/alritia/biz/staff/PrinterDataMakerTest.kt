/*
 * Checks the receipt layout PrinterDataMaker builds from a parsed HTML page, and the column
 * helpers behind it. The page has three tables: a heading with a two-cell row, the items with
 * name, quantity and price, and the total. The printer output is a single byte buffer decoded as
 * GBK. readable swaps its command sequences for tags, so expected layouts can be written as lines
 * of text.
 */
package com.alritia.biz.staff

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterDataMakerTest {
    /**
     * Item options follow the name after <br>; the empty entry between Hot and Less sugar is
     * dropped from the output.
     */
    private val page = Jsoup.parse(
        "<table><tr><td>Fave Cafe</td></tr><tr><td>Receipt ID</td><td>1234</td></tr></table>" +
            "<table><tr><td>Latte<br>Hot<br><br>Less sugar</td><td>2</td><td>RM 9.00</td></tr>" +
            "<tr><td>Caramel Macchiato</td><td>1</td><td>RM 15.00</td></tr></table>" +
            "<table><tr><td>Total</td><td>RM 33.00</td></tr></table>"
    )

    /** The printer's bytes as text, with its commands as tags. */
    private fun readable(data: List<ByteArray>) = String(data.single(), charset("GBK"))
        .replace("\u001ba\u0000", "<left>").replace("\u001ba\u0001", "<center>")
        .replace("\u001bE\u0001", "<bold>").replace("\u001d!\u0011", "<big>").replace("\u001d!\u0000", "<normal>")

    @Test
    fun laysOutHeadingsRowsItemsAndSeparatorsAt58And80mm() {
        val at58 = listOf(
            "<center><bold><big>Fave Cafe",
            "",
            "<left><normal>Receipt ID                  1234",
            "",
            "<center>--------------------------------",
            "",
            // the item's line fills the paper's 32 columns, so its options start on the next one
            "<left><normal>Latte          2         RM 9.00    Hot",
            "    Less sugar",
            "",
            "",
            "<left><normal>Caramel Macchiato",
            "               1        RM 15.00",
            "",
            "<center>--------------------------------",
            "",
            "<left><normal>Total                   RM 33.00",
            "",
            "",
            ""
        ).joinToString("\n")
        // At 58 mm every row is 32 columns wide: Receipt ID (10) plus 18 spaces plus 1234 (4)
        // makes 32. Tables are split by dashed lines, and the first row prints centred, bold and
        // large.
        assertEquals(at58, readable(PrinterDataMaker(380, 255, page).getPrintData(58)))

        // 80 mm: 48 columns, and the same name fits on the item's line
        val at80 = readable(PrinterDataMaker(380, 255, page).getPrintData(80)).lines()
        // At 80 mm the same row pads out to 48 columns.
        assertTrue("<left><normal>Receipt ID                                  1234" in at80)
        // Caramel Macchiato is 17 columns, under half of 48, so it shares its line here; at 58 mm,
        // 17 is at least half of 32, so it wraps.
        assertTrue("<left><normal>Caramel Macchiato      1                RM 15.00" in at80)

        // a name with markup is printed once, its options below it
        val marked = Jsoup.parse("<table><tr><td>Latte <b>L</b><br>Hot</td><td>1</td><td>RM 9.00</td></tr></table>")
        // Markup inside the name cell is reduced to its text, giving Latte L.
        assertEquals("<left><normal>Latte L        1         RM 9.00    Hot\n\n\n\n", readable(PrinterDataMaker(380, 255, marked).getPrintData(58)))
    }

    @Test
    fun printsTheSampleReceipt() {
        val sample = listOf(
            "<center><bold><big>Fave Test Print",
            "<left><normal>Receipt ID             1234-5678",
            "",
            "<left><normal>Item           Qty         Total",
            "",
            "<center>--------------------------------",
            "",
            "<left><normal>Apple          1           \$ 1.0",
            "",
            "<center>--------------------------------",
            "",
            "<left><normal>Total                      \$ 1.0",
            "",
            "<center>--------------------------------",
            "",
            ""
        ).joinToString("\n")
        // The sample receipt needs no page, so the document is null.
        assertEquals(sample, readable(PrinterDataMaker(380, 255, null).getPrintTestData(58)))
    }

    @Test
    fun widthsCountWideCharactersTwice() {
        // Wide characters count twice: 2 × 2 for 拿铁, 1 for the space and 5 for Latte make 10.
        assertEquals(10, "拿铁 Latte".getStringPixLength())
        // 拿铁 is 2 characters but 4 columns, so it is padded by width, not by length, to keep the
        // row at 32 columns.
        assertEquals("拿铁            2        RM 9.00    热\n", getPrintString("拿铁<br>热", "2", "RM 9.00", 32))
        // The <b> tags are stripped before measuring, so Latte L counts 7 columns.
        assertEquals("Latte L         1        RM 9.00    Hot\n", getPrintString("Latte <b>L</b><br>Hot", "1", "RM 9.00", 32))
        // a name of half a line or more goes on its own line
        assertEquals("Caramel Macchiato\n                1       RM 15.00", getPrintString("Caramel Macchiato", "1", "RM 15.00", 32))
        // a right column that doesn't fit after the left one starts a new line
        assertEquals("Receipt ID 1234-5678-9012\n     RM 100.00", getPrintString("Receipt ID 1234-5678-9012", "RM 100.00", 14))
    }
}
