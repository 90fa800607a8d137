/*
 * Body carrying a single auto_print flag for a print-mode request.
 */
package com.alritia.biz.staff.api.request

data class PrintModeRequest(val auto_print: Boolean)
