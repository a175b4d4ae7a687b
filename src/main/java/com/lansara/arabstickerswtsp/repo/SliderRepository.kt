/*
 * Reads the sliders from the saved main JSON on each call; an empty file gives an empty list.
 */
package com.lansara.arabstickerswtsp.repo

import com.google.gson.Gson
import com.lansara.arabstickerswtsp.models.raw.MainModel
import com.lansara.arabstickerswtsp.models.raw.Slider
import com.lansara.arabstickerswtsp.utils.FileProvider

class SliderRepository(private val fileProvider: FileProvider) {
    fun getSliders(): List<Slider> {
        val json = fileProvider.provideAppRawJson().readText()
        return if (json.isEmpty()) emptyList() else Gson().fromJson(json, MainModel::class.java).mSliders
    }
}
