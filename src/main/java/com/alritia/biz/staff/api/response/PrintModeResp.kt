/*
 * Response wrapper whose data field nests a single auto_print flag.
 */
package com.alritia.biz.staff.api.response

data class PrintModeResp(val data: PrintMode) {
    data class PrintMode(val auto_print: Boolean)
}
