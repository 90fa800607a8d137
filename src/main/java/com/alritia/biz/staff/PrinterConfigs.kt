/*
 * Fixed IPrinterConfig that reports printer settings and notification registration as available.
 */
package com.alritia.biz.staff

import com.alritia.biz.staff.controller.IPrinterConfig

class PrinterConfigs : IPrinterConfig {
    override val settingsAvailable = true
    override val registerNotification = true
}
