/*
 * Gson model of an editor sticker template read from short JSON keys, with getters that turn its
 * string fields into numbers, URLs and text-area sizes out of 512.
 */
package com.lansara.arabstickerswtsp.models.editor

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.utils.Constants
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EditorObject(
    @SerializedName("id")
    @Expose
    var id: Int?
    ,@SerializedName("w")
    @Expose
    var width: String?,
    @SerializedName("h")
    @Expose
    var height: String?,
    @SerializedName("f")

    @Expose
    var fontIndex: String?,
    @SerializedName("c")
    @Expose
    var color: String?,
    @SerializedName("o")
    @Expose
    var orientation: String?,
    @SerializedName("t")
    @Expose
    var text: String?,

    var categoryId: Int?) {


    /**
     * Rebuilt on every read from the base URL, category and id. For example, category 3 and id 7
     * give ...editor-category-3/editor-sticker-7.webp, and a null id or category yields the text
     * null.
     */
    val link: String
        get() =

            "${Constants.BASE_URL}editor-category-${categoryId}/editor-sticker-${id}.webp"
    val thumbLink: String
        get() = link.replace(".webp", "-t.webp")

    var optimalFontSize: Float? =null
    val widthVal: Int
        get() = if (TextUtils.isEmpty(width)) {
            0
        } else width!!.toInt()

    /**
     * Side text shrinks the width. For example, orientation "r" with width "120" gives 392, and
     * any other orientation keeps 512.
     */
    val textWidthVal: Int get() = if(orientation == "r" || orientation == "l") 512 - widthVal else 512
    val textHeightVal: Int get() = if(orientation == "t" || orientation == "b") 512 -heightVal else 512

    val heightVal: Int
        get() = if (TextUtils.isEmpty(height)) {
            0
        } else height!!.toInt()
    fun getFont(context: Context?):Typeface?{
        return ResourcesCompat.getFont(context!!, R.font.app_font_bold)
    }
    val fontIndexVal: Int
        get() =
            if (TextUtils.isEmpty(fontIndex)){

                0 //Default Font
            }else{

                fontIndex!!.toInt()
            }
}
