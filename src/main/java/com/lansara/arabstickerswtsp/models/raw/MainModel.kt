/*
 * Gson models of the main JSON. The root holds categories, packs, sliders and editor categories,
 * and each is an empty list when its key is absent. Category and Slider build a full image URL on
 * every read by prefixing Constants.BASE_URL. Pack keeps relative paths, which
 * StickerRepository.getPacks prefixes.
 */
package com.lansara.arabstickerswtsp.models.raw

import com.google.gson.annotations.SerializedName
import com.lansara.arabstickerswtsp.models.editor.EditorCategory
import com.lansara.arabstickerswtsp.utils.Constants

/** The app's main JSON; image paths are relative to Constants.BASE_URL. */
class MainModel {
    @SerializedName("categories")
    var mCategories: List<Category> = emptyList()

    @SerializedName("packs")
    var mPacks: List<Pack> = emptyList()

    @SerializedName("sliders")
    var mSliders: List<Slider> = emptyList()

    /**
     * Parsed with the EditorCategory model, whose own defaults cover missing fields.
     */
    @SerializedName("editor_categories")
    var mEditorCategory: List<EditorCategory> = emptyList()
}

data class Category(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("image") val image: String = ""
) {
    /**
     * Computed on each read, not stored. For example, image "cats/a.png" gives BASE_URL followed
     * by "cats/a.png".
     */
    val categoryLink: String get() = Constants.BASE_URL + image
}

data class Slider(
    @SerializedName("url") val url: String? = null,
    @SerializedName("image") val image: String = ""
) {
    val sliderLink: String get() = Constants.BASE_URL + image
}

/**
 * Paths stay relative here. stickers and thumbs are paired by index when random packs are made.
 */
data class Pack(
    @SerializedName("identifier") val identifier: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("category_id") val categoryId: Int = 0,
    @SerializedName("animated") val animated: Boolean = false,
    @SerializedName("tray") val tray: String = "",
    @SerializedName("stickers") val stickers: List<String> = emptyList(),
    @SerializedName("thumbs") val thumbs: List<String> = emptyList()
)
