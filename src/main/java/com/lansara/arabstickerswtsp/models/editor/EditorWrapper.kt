package com.lansara.arabstickerswtsp.models.editor

import com.google.gson.annotations.SerializedName

/** The store of my editor packs (FileProvider.provideEditorPackStore). */
class EditorWrapper {
    @SerializedName("packs")
    var mEditorPacks: MutableList<EditorPack> = mutableListOf()
}
