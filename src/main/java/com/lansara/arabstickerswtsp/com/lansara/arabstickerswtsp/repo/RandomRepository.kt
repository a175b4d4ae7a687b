/*
 * Keeps a stored JSON of randomly assembled sticker packs and fills each pack's directory with
 * matching files. addNewPack rewrites the whole JSON with a new pack record. fetchSticker
 * downloads one sticker image per index into the pack directory, and saveTrayImage renders the
 * tray icon there. The record and the files line up by name: the JSON lists 1.webp, 2.webp and so
 * on, plus tray.png, which are the names the other two methods create.
 */
package com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.repo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.api.ApiService
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.models.RandomPackPreview
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.models.serilized.MainSerializedJson
import com.lansara.arabstickerswtsp.models.serilized.StickerPackSerialized
import com.lansara.arabstickerswtsp.models.serilized.StickerSerialized
import com.lansara.arabstickerswtsp.utils.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

class RandomRepository(private val fileProvider: FileProvider, private val api: ApiService) {
    val gson = Gson()
    fun addNewPack(packPreview: RandomPackPreview) {
        var myPacksJson = fileProvider.provideRandomContentJson().readText()
        val json = if (myPacksJson.isEmpty())
            MainSerializedJson()
        else {
            gson.fromJson(myPacksJson, MainSerializedJson::class.java)
        }
        json.also {
            it.androidPlayStoreLink =
                "https://play.google.com/store/apps/details?id=com.lansara.namestickers"
            it.iosAppStoreLink = ""
        }
        // The new pack is added first and the stored packs are appended after it, so the newest
        // pack heads the list.
        val packsList = mutableListOf<StickerPackSerialized>()
        val pack = StickerPackSerialized().also {
            it.avoidCache = false
            it.identifier = packPreview.identifier
            it.trayImageFile = "tray.png"
            it.imageDataVersion = "1"
            it.licenseAgreementWebsite = ""
            it.name = "عشوائيات"
            it.privacyPolicyWebsite = ""
            it.publisher = "Sample Studio"
            it.publisherEmail = "contact@publisher.example"
            it.publisherWebsite = "https://play.google.com/store/apps/developer?id=Sample Studio"
            it.animatedStickerPack = packPreview.isAnimated

        }

        val stickers = mutableListOf<StickerSerialized>()
        var i = 0
        for (d in packPreview.stickerList) {

            val sticker = StickerSerialized().also {
                it.emojis = mutableListOf("😄", "😀")
                // animatedList is read by the same index as stickerList, so it must be at least as
                // long. Index i maps to file i+1, the same naming fetchSticker uses.
                it.animatedSticker = packPreview.animatedList[i]
                it.imageFile = "${i + 1}.webp"
            }
            i += 1
            stickers.add(sticker)
        }
        pack.stickers = stickers
        packsList.add(pack)
        json.stickerPacks?.forEach {
            packsList.add(it)
        }

        json.stickerPacks = packsList
        val file = fileProvider.provideRandomContentJson()
        myPacksJson = gson.toJson(json)
        file.writeText(myPacksJson)
    }

    fun getMyStickerPacks(): MainSerializedJson? {
        val file = fileProvider.provideRandomContentJson()
        // An empty file counts as having no packs and yields null. Otherwise the file is read a
        // second time to parse it.
        return if (file.readText().isEmpty())
            null
        else {
            gson.fromJson(file.readText(), MainSerializedJson::class.java)
        }
    }

    fun getRandomStickerPacks(): List<StickerPackSerialized>? {
        // Returns null when nothing is stored. The !! throws if the stored JSON has no
        // stickerPacks list.
        return getMyStickerPacks()?.let { it.stickerPacks!! }
    }

    suspend fun fetchSticker(packPreview: PackPreview, index: Int): Boolean {
        val stickerFileName = "${index + 1}.webp"
        val dir = fileProvider.provideRandomPackDir(packPreview.identifier)
        val sticker = File(dir, stickerFileName)

        // A non-empty file counts as already downloaded, so repeated calls skip the network.
        if (sticker.exists() and (sticker.length() > 0))
            return true

        // The file is created empty before the download. If the download throws, the zero-length
        // file stays, and the next call retries it because the length check fails.
        sticker.createNewFile()

        // The index is zero-based, while the file name is one-based: index 0 fetches
        // stickerList[0] into 1.webp.
        val data = api.downloadImage(packPreview.stickerList[index]).bytes()
        FileOutputStream(sticker).use {
            it.write(data)
        }
        return true
    }

    fun saveTrayImage(context: Context, packPreview: PackPreview) {
        val drawable =
            context.resources.getDrawable(R.drawable.logo_splash, context.theme)
        val imageBitmap =
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val imageCanvas = Canvas(imageBitmap)
        val drawableWidth: Int = drawable.intrinsicWidth
        val drawableHeight: Int = drawable.intrinsicHeight
        // Scale the logo to fit inside 96x96 and centre it
        val xScale = 96.0f / drawableWidth
        val yScale = 96.0f / drawableHeight
        // The smaller factor keeps the aspect ratio. Example: a 192x128 logo gives scales 0.5 and
        // 0.75, so 0.5 is used, the half-extents are 48 and 32, and the bounds are (0, 16, 96,
        // 80).
        val scale = Math.min(xScale, yScale)
        val centerX = 96 / 2f
        val centerY = 96 / 2f
        val scaledWidth = scale * drawableWidth / 2
        val scaledHeight = scale * drawableHeight / 2
        drawable.setBounds(
            (centerX - scaledWidth).toInt(), (centerY - scaledHeight).toInt(),
            (centerX + scaledWidth).toInt(), (centerY + scaledHeight).toInt()
        )
        drawable.draw(imageCanvas)
        // tray.png is the name addNewPack stores as trayImageFile.
        val outputFile = File(fileProvider.provideRandomPackDir(packPreview.identifier), "tray.png")
        Log.d("TAG", "saveTrayImage: ${outputFile.absolutePath}")
        outputFile.createNewFile()

        val outStream = FileOutputStream(outputFile)
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
        outStream.flush()
        outStream.close()
    }
}
