/*
 * Retrofit endpoint declarations: a GET that fetches the configuration JSON as an AppResponse, and
 * a POST that sends a caller-built body and parses a RetriveGrpRes.
 */
package com.renrifen.costsplit.retrofit

import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.retrofit.model.RetriveGrpRes
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiInterface {
    @GET("api.json")
    @Headers(
        "Content-Type: application/json"
    )
    /**
     * Returns an unexecuted Call, so the caller must enqueue or execute it.
     */
    fun appUpdateForUser(): Call<AppResponse>

    @Headers("Content-Type: application/json")
    @POST("api/payment")
    fun getDataFromApi(@Body requestBody: RequestBody): Call<RetriveGrpRes>
}
