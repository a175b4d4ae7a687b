package com.lansara.arabstickerswtsp.utils

object Constants {
    /** Host of the API and its images; the Java system property `stickers.api` points it elsewhere. */
    val BASE_URL: String = System.getProperty("stickers.api") ?: "https://api.example/v1/"
}
