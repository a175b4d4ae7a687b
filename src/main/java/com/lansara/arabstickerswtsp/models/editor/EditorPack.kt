/*
 * Gson model of one stored editor pack: identifier, a version starting at "1", and its mutable
 * slot list.
 */
package com.lansara.arabstickerswtsp.models.editor

import com.google.gson.annotations.SerializedName

class EditorPack {
    @SerializedName("identifier")
    var identifier: String = ""

    @SerializedName("version")
    var version: String = "1"

    @SerializedName("slots")
    var mEditorSlots: MutableList<EditorSlot> = mutableListOf()
}
