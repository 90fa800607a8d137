/*
 * Declares Retrofit endpoints for reading and setting an outlet's print mode and for registering
 * notifications, each returning an RxJava Observable. Tenant and outlet IDs fill the path
 * segments, and the PUT calls send their request object as the body.
 */
package com.alritia.biz.staff.api

import com.alritia.biz.staff.api.request.PrintModeRequest
import com.alritia.biz.staff.api.request.RegisterNotificationRequest
import com.alritia.biz.staff.api.response.PrintModeResp

import io.reactivex.rxjava3.core.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface FoodOrderingAPI {
    /**
     * The response is typed Any, so callers can act only on success or error.
     */
    @PUT("/api/v1/{tenant_id}/favebiz/{outlet_id}/print_mode")
    fun updateOutletPrintMode(@Path("outlet_id") outletID: Int, @Path("tenant_id") tenantID: String, @Body printModeRequest: PrintModeRequest): Observable<Any>

    @GET("/api/v1/{tenant_id}/favebiz/{outlet_id}/print_mode")
    fun getOutletPrintMode(@Path("outlet_id") outletID: Int, @Path("tenant_id") tenantID: String): Observable<PrintModeResp>

    @PUT("/api/v1/{tenant_id}/favebiz/{outlet_id}/register_notification")
    fun registerNotification(@Path("outlet_id") outletID: Int, @Path("tenant_id") tenantID: String, @Body registerNotificationRequest: RegisterNotificationRequest): Observable<Any>
}
