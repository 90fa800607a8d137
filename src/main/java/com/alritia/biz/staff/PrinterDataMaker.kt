/*
 * Turns the tables of a parsed HTML document into printer byte data, and also builds a fixed
 * sample receipt for test prints. Both methods pick a 58 mm or 80 mm writer from the type argument
 * and feed it alignment, font-size and text calls in order. Each returns the writer's collected
 * bytes as a single list entry. Alignment and size are set before each block rather than carried
 * over from the block before.
 */
package com.alritia.biz.staff

import am.util.printer.PrinterWriter
import am.util.printer.PrinterWriter58mm
import am.util.printer.PrinterWriter80mm

import com.alritia.biz.staff.controller.IPrintDataMaker

import java.io.IOException

import org.jsoup.nodes.Document

/**
 * width and height go to whichever writer is built; doc may be null, and then getPrintData yields
 * nothing.
 */
class PrinterDataMaker(private val width: Int, private val height: Int, private val doc: Document?) : IPrintDataMaker {

    /**
     * Walks every table, then every tr row inside it, and renders each row by its td count.
     * Returns an empty list when doc is null and otherwise one byte array for the whole print; any
     * failure is rethrown as IOException.
     */
    override fun getPrintData(type: Int): List<ByteArray> {
        val datas = mutableListOf<ByteArray>()

        if (doc == null) return datas

        try {
            // Only 58 selects the narrow writer; any other type, such as 80 or 76, gets the 80 mm
            // writer.
            val writer: PrinterWriter = if (type == 58) PrinterWriter58mm(height, width) else PrinterWriter80mm(height, width)
            val tables = doc.getElementsByTag("table")
            for ((index, table) in tables.withIndex()) {
                val rows = table.getElementsByTag("tr")
                for (row in rows) {
                    val tds = row.getElementsByTag("td")
                    // One cell is treated as a heading: centered, emphasized and at size 1.
                    if (tds.size == 1) {
                        val td = tds[0]

                        writer.setAlignCenter()
                        writer.setEmphasizedOn()
                        writer.setFontSize(1)
                        writer.print(td.text())
                        writer.printLineFeed()
                    } else if (tds.size == 2) {
                        val leftTd = tds[0]
                        val rightTd = tds[1]

                        writer.setAlignLeft()
                        writer.setFontSize(0)
                        writer.printInOneLine(leftTd.text(), rightTd.text(), 0)
                        writer.printLineFeed()

                    } else if (tds.size == 3) {
                        val leftTd = tds[0]
                        val midTd = tds[1]
                        val rightTd = tds[2]

                        writer.setAlignLeft()
                        writer.setFontSize(0)

                        writer.printOrder(leftTd.html(), midTd.text(), rightTd.text(), type)
                        writer.printLineFeed()
                    }
                    // Every row adds this feed, including rows with zero or more than three cells
                    // that print nothing, so a matched row ends in two feeds and an unmatched row
                    // in one.
                    writer.printLineFeed()
                }
                // With tables at index 0, 1 and 2, rules are printed after 0 and 1 only, so no
                // rule trails the last table.
                if (index != tables.size - 1) { // not last table
                    // line
                    writer.setAlignCenter()
                    writer.print("--------------------------------")
                    writer.printLineFeed()
                }
                writer.printLineFeed()
            }
            // The writer is read once after all tables, so on success the list holds exactly one
            // entry.
            datas.add(writer.getDataAndClose())
        } catch (e: Exception) {
            // Partial output is dropped and the caller is told the print failed.
            throw IOException(e)
        }

        return datas
    }

    /**
     * Prints a fixed sample receipt with a heading, receipt id, column header, one item and a
     * total, separated by dashed rules, and needs no document. An exception here leaves the list
     * empty instead of being thrown.
     */
    override fun getPrintTestData(type: Int): List<ByteArray> {
        val datas = mutableListOf<ByteArray>()

        try {
            val writer: PrinterWriter = if (type == 58) PrinterWriter58mm(height, width) else PrinterWriter80mm(height, width)

            // title and receipt id
            writer.setAlignCenter()
            writer.setEmphasizedOn()
            writer.setFontSize(1)
            writer.print("Fave Test Print")
            writer.printLineFeed()

            writer.setAlignLeft()
            writer.setFontSize(0)
            writer.printInOneLine("Receipt ID", "1234-5678", 0)
            writer.printLineFeed()
            writer.printLineFeed()

            // order items
            writer.setAlignLeft()
            writer.setFontSize(0)

            // Same printOrder call as a three-cell table row, here with column titles.
            writer.printOrder("Item", "Qty", "Total", type)
            writer.printLineFeed()
            writer.printLineFeed()

            writer.setAlignCenter()
            writer.print("--------------------------------")
            writer.printLineFeed()
            writer.printLineFeed()

            // order item 1
            writer.setAlignLeft()
            writer.setFontSize(0)
            writer.printOrder("Apple", "1", "$ 1.0", type)
            writer.printLineFeed()
            writer.printLineFeed()

            // line
            writer.setAlignCenter()
            writer.print("--------------------------------")
            writer.printLineFeed()
            writer.printLineFeed()

            // total
            writer.setAlignLeft()
            writer.setFontSize(0)
            writer.printInOneLine("Total", "$ 1.0", 0)
            writer.printLineFeed()
            writer.printLineFeed()

            writer.setAlignCenter()
            writer.print("--------------------------------")
            writer.printLineFeed()
            writer.printLineFeed()

            datas.add(writer.getDataAndClose())

        } catch (e: Exception) {
            // do nothing
        }

        return datas
    }
}
