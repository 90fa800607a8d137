/*
 * Contract for checking print readiness, printing a jsoup Document and opening printer settings.
 */
package com.alritia.biz.staff.controller

import org.jsoup.nodes.Document

interface IPrinterController {
    fun ableToPrint(): Boolean
    fun readyToPrint(): Boolean
    fun startPrinting(doc: Document, isService: Boolean)
    fun openPrinterSettings()
}
