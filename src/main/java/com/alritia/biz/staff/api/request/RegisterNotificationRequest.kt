/*
 * Request body with one nullable user_id field, for notification registration.
 */
package com.alritia.biz.staff.api.request

data class RegisterNotificationRequest(val user_id: String?)
