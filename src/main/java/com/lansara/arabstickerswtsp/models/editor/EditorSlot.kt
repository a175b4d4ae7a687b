/*
 * Pairs an editor object with a saved file name; uri wraps that path and needs fileName to be
 * non-null.
 */
package com.lansara.arabstickerswtsp.models.editor

import android.net.Uri

import com.google.gson.annotations.SerializedName

import java.io.File

class EditorSlot{
    @SerializedName("editor_object")
    var editorObject: EditorObject? = null

    @SerializedName("file_name")
    var fileName :String?=null

    val uri:Uri get() = Uri.fromFile(File(fileName))
}
