/*
 * Exception carrying only a message, raised for printer failures.
 */
package com.alritia.biz.staff.controller

class PrinterException(message: String) : Exception(message)
