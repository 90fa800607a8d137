/*
 * Contract exposing two read-only flags, for printer settings and notification registration.
 */
package com.alritia.biz.staff.controller

interface IPrinterConfig {
    val settingsAvailable: Boolean
    val registerNotification: Boolean
}
