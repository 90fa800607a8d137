/*
 * Declares the Koin modules that wire the app's dependencies. The application supplies the API
 * base URL and an optional debug interceptor, which feed a named OkHttpClient and then a Retrofit
 * instance with Gson and RxJava 3 adapters. The network module turns that Retrofit into the
 * FoodOrderingAPI, so it depends on appModule being loaded too.
 */
package com.alritia.biz.staff

import android.preference.PreferenceManager
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.alritia.biz.staff.api.FoodOrderingAPI
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {
    // provided API URL
    single { (androidApplication() as FaveBizStaffApplication).APIURL }

    // providing OkHttpClient
    single(named("okhttpClient")) {
        val okhttpClient = OkHttpClient.Builder()
        (androidApplication() as FaveBizStaffApplication).getDebugInterceptor()?.let {
            okhttpClient.addNetworkInterceptor(it)
        }
        okhttpClient.build()
    }

    // providing Retrofit
    single {
        Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(get(named("okhttpClient")))
                .baseUrl(get<String>())
                .build()
    }

}

val controllerModule = module {
    // providing Printer Controller
    single { PrinterController(context = androidApplication()) }
}

val networkModule = module {
    // providing API
    single {
        val retrofit = get<Retrofit>()
        retrofit.create(FoodOrderingAPI::class.java)
    }
}

val dataModule = module {
    single { SharedPref(get()) }
    // Wraps the app's default SharedPreferences so preference values can be observed reactively.
    single { RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(androidApplication())) }
}
