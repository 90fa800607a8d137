package com.alritia.biz.staff

import stubs.api.ApiServer

/**
 * The app as the start and the tests run it: only its endpoints point at this machine, where
 * stubs/api serves the API.
 */
class LocalApp : FaveBizStaffApplication() {
    override val baseURL = "${api.url}/staff"
    override val APIURL = api.url

    companion object {
        val api by lazy { ApiServer() }
    }
}
