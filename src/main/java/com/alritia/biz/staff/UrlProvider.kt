/*
 * Holds the two base addresses as compile-time constants.
 */
package com.alritia.biz.staff

class UrlProvider {
    companion object {
        const val url = "https://portal.example"
        const val api_url = "https://api.example"
    }
}
