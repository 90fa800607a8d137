/*
 * Contract turning a type, 58 or 80 in the tests, into printer byte buffers.
 */
package com.alritia.biz.staff.controller

interface IPrintDataMaker {
    fun getPrintData(type: Int): List<ByteArray>
    fun getPrintTestData(type: Int): List<ByteArray>
}
