/*
 * Helpers for showing progress, capturing a WebView and laying out receipt lines. printOrder and
 * the four-argument getPrintString share one layout: the plain-text product name, padded to half
 * the line width, then middle, with right placed through PrinterWriter.printInOneLine or the
 * three-argument getPrintString. Option lines follow, indented four spaces. Widths come from
 * getStringPixLength, where a character PrinterWriter.isChinese accepts counts as two columns.
 * parsePrintableLink fetches a page with Jsoup and passes the parsed document to
 * PrinterController.startPrinting.
 */
package com.alritia.biz.staff

import am.util.printer.PrinterWriter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.IOException

import org.jsoup.Jsoup

fun Context.createProgressDialog() : AlertDialog {
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
    progressBar.isIndeterminate = true

    // The dialog cannot be cancelled by the user, so the caller must dismiss it.
    return AlertDialog.Builder(this)
            .setView(progressBar)
            .setCancelable(false)
            .create().apply {
                // A transparent window background leaves only the spinner visible.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
}

fun WebView.takeScreenShot(): Bitmap? {
    try {
        // The content height is scaled to pixels and rounded: contentHeight 1000 at scale 1.5
        // gives 1500.5, which becomes 1500.
        val height = (this.contentHeight * this.scale + 0.5).toInt()
        Bitmap.createBitmap(this.width, height,
            Bitmap.Config.RGB_565).apply {
            val c = Canvas(this)
            this@takeScreenShot.draw(c)
            return this
        }
    } catch (e: Exception) {
    }
    return null
}

@Throws(IOException::class)
fun PrinterWriter.printOrder(left: String, middle: String, right: String, type: Int) {
    // Type 58 gives a 31-column line; any other value gives 47.
    val width = when (type) {
        58 -> 31
        else -> 47
    }

    // The tag regexes are greedy. For "<b>Tea</b><br>Large", the text before <br> is "<b>Tea</b>";
    // "</b>" is removed first and then "<b>", leaving "Tea".
    val productName = left.substringBefore("<br>").replace("<\\/.*>".toRegex(), "").replace("<.*>".toRegex(), "")

    // Every occurrence of the name as written in the markup is removed, and each <br> becomes a
    // line break.
    val productOption = left.replace(left.substringBefore("<br>"), "").replace("<br>", "\n")
        .replace("<\\/.*>".toRegex(), "").replace("<.*>".toRegex(), "").trimEnd()

    val productNameLength = productName.getStringPixLength()

    val firstLineMaxWidth = width/2

    // With width 31 the half width is 15. A 10-column name gets 5 padding spaces. A name of 15
    // columns or more is printed alone, and middle moves to the next line behind a 15-space
    // indent.
    if (productNameLength >= firstLineMaxWidth) {
        this.print(productName)
        val indent = " ".repeat(firstLineMaxWidth)
        this.printLineFeed()
        this.printInOneLine(indent + middle, right, 0)
    } else {
        val padding = firstLineMaxWidth - productName.getStringPixLength()
        this.printInOneLine(productName + " ".repeat(padding) + middle, right, 0)
    }

    if (productOption.isNotEmpty()) {
        val optionLines = productOption.split("\n")
        for (line in optionLines) {
            if (line.isNotEmpty()) {
                // Blank option lines are skipped, and each remaining line is indented four spaces.
                this.print("    $line")
                this.printLineFeed()
            }
        }
    }
}

/**
 * Builds the same layout as printOrder as a string, taking the line length directly instead of a
 * printer type.
 */
fun getPrintString(left: String, middle: String, right: String, lineLength: Int) : String {

    val result = StringBuffer()
    val productName = left.substringBefore("<br>").replace("<\\/.*>".toRegex(), "").replace("<.*>".toRegex(), "")
    val productOption = left.replace(left.substringBefore("<br>"), "").replace("<br>", "\n")
        .replace("<\\/.*>".toRegex(), "").replace("<.*>".toRegex(), "").trimEnd()

    val productNameLength = productName.getStringPixLength()

    val firstLineMaxWidth = lineLength/2

    if (productNameLength >= firstLineMaxWidth) {
        result.append(productName)
        result.append("\n")
        result.append(getPrintString(" ".repeat(firstLineMaxWidth) + middle, right, lineLength))
    } else {
        val padding = firstLineMaxWidth - productName.getStringPixLength()
        result.append(getPrintString(productName + " ".repeat(padding) + middle, right, lineLength))
    }

    if (productOption.isNotEmpty()) {
        val optionLines = productOption.split("\n")
        for (line in optionLines) {
            if (line.isNotEmpty()) {
                result.append("    $line")
                result.append("\n")
            }
        }
    }

    return result.toString()

}

fun getPrintString(left: String, right: String, lineLength: Int) : String {
    val result = StringBuffer()
    result.append(left)
    // The modulo gives the column where left's last line ends, so a left part longer than one line
    // still places right correctly.
    var column = left.getStringPixLength() % lineLength
    if ((column + right.length) > lineLength) {
        result.append("\n")
        // right column starts on a fresh line
        column = 0
    }

    // Right-aligns right. At lineLength 32 with column = 20 and right = "12.00", 7 spaces are
    // added. The floor at zero keeps repeat from getting a negative count.
    val padding = (lineLength - column - right.getStringPixLength()).coerceAtLeast(0)
    result.append(" ".repeat(padding))
    result.append(right)

    return result.toString()

}

fun String.getStringPixLength(): Int {
    var count = 0
    this.toCharArray().forEach {
        // A character PrinterWriter.isChinese accepts counts as two columns; every other character
        // counts as one. For example "AB" plus two such characters measures 6.
        if (PrinterWriter.isChinese(it)) {
            count += 2
        }
        else {
            count += 1
        }
    }
    return count
}

fun PrinterController.parsePrintableLink(url: String, isService: Boolean = false) {
    // An empty url, or a printer not ready, returns silently without fetching or showing an error.
    if (url.isEmpty()) return
    if (!readyToPrint()) return
    // The page is fetched on the IO scheduler, and startPrinting runs on the main thread. A failed
    // fetch is shown in a dialog when an activity is set.
    Single.fromCallable { Jsoup.connect(url).get() }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({ doc ->
            startPrinting(doc, isService)
        }, { e ->
            activityContext?.showAlertDialog(R.string.error_printing, e.message ?: url)
        })
}
