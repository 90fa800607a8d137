/*
 * Exposes three reactive preferences: a tenant ID string, an outlet ID integer, and a string set
 * under "order" that defaults to empty.
 */
package com.alritia.biz.staff

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

class SharedPref(private val pref: RxSharedPreferences) {
    var tenantID: Preference<String> = pref.getString("tenant_ID")
    var outletID: Preference<Int> = pref.getInteger("outlet_ID")
    var orderUrl: Preference<Set<String>> = pref.getStringSet("order", emptySet())
}
