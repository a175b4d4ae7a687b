package com.lansara.arabstickerswtsp.api

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface ApiService {
    /** The app's main JSON: categories, packs, sliders and editor templates. */
    @GET("main.json")
    suspend fun getMainJson(): ResponseBody

    @GET
    suspend fun downloadImage(@Url url: String): ResponseBody
}
