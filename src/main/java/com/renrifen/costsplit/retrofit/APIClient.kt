/*
 * Lazily builds two Retrofit instances with Gson conversion, one on baseURLLive and one on
 * baseURLUserLive, and caches them in companion-object fields so every caller shares the same
 * instance. Because baseURLUserLive is only read when retrofitUser is first built, changing it
 * after the first getClientUser call does not affect the cached client.
 */
package com.renrifen.costsplit.retrofit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIClient {

    companion object {
        private var retrofit: Retrofit? = null
        private var retrofitUser: Retrofit? = null
        var baseURLUserLive: String = "https://app.example/"
        var baseURLUserDebug: String = "https://app.example/"

        val baseURLLive: String = "https://app.example/apiv1/"
        val baseURLDebug: String = "http://staging.example/dev3/test/api"


        fun getClient(): Retrofit {
            // Only the first call builds the client; every later call returns the cached one.
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(baseURLLive)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }

            return retrofit!!
        }

        fun getClientUser(): Retrofit {
            if (retrofitUser == null) {
                retrofitUser = Retrofit.Builder()
                    .baseUrl(baseURLUserLive)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }

            return retrofitUser!!
        }
    }


}
