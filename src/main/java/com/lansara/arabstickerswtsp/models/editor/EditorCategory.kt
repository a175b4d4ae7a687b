/*
 * Gson model of one editor category in the main JSON; absent keys keep their defaults.
 */
package com.lansara.arabstickerswtsp.models.editor

import com.google.gson.annotations.SerializedName

data class EditorCategory(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("editor_objects") val editorObject: List<EditorObject> = emptyList()
)
