/*
 * Downloads the catalogue JSON into a local file and answers every catalogue read by parsing that
 * file again. Reads therefore reflect the last successful download, and an empty file reads as an
 * empty catalogue. getPacks turns relative paths into full URLs for the screens. downloadPack
 * fetches those URLs into the pack's directory, then adds the pack to the downloaded contents JSON
 * that StickerContentProvider serves.
 */
package com.lansara.arabstickerswtsp.repo

import com.google.gson.Gson
import com.lansara.arabstickerswtsp.api.ApiService
import com.lansara.arabstickerswtsp.models.PackPreview
import com.lansara.arabstickerswtsp.models.raw.Category
import com.lansara.arabstickerswtsp.models.raw.MainModel
import com.lansara.arabstickerswtsp.models.serilized.MainSerializedJson
import com.lansara.arabstickerswtsp.models.serilized.StickerPackSerialized
import com.lansara.arabstickerswtsp.models.serilized.StickerSerialized
import com.lansara.arabstickerswtsp.utils.Constants
import com.lansara.arabstickerswtsp.utils.FileProvider
import com.lansara.arabstickerswtsp.utils.SharedPreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class StickerRepository(
    private val api: ApiService,
    private val fileProvider: FileProvider,
    sharedPreferencesManager: SharedPreferenceManager
) {
    private val gson = Gson()

    /** Fetches the main JSON and keeps it in provideAppRawJson(); throws when the API can't be reached. */
    suspend fun downloadMainJson() = withContext(Dispatchers.IO) {
        // The body is fully received before writing, so a failed fetch throws first and leaves the
        // previous file intact.
        val json = api.getMainJson().string()
        fileProvider.provideAppRawJson().writeText(json)
    }

    private fun getMainModel(): MainModel {
        val json = fileProvider.provideAppRawJson().readText()
        // An empty file yields a fresh MainModel whose lists are all empty.
        return if (json.isEmpty()) MainModel() else gson.fromJson(json, MainModel::class.java)
    }

    fun getCategories(): List<Category> = getMainModel().mCategories

    /**
     * Every path gets BASE_URL here, so screens and downloadPack work with absolute URLs.
     */
    fun getPacks(): List<PackPreview> = getMainModel().mPacks.map { pack ->
        PackPreview(
            identifier = pack.identifier,
            name = pack.name,
            isAnimated = pack.animated,
            thumbList = pack.thumbs.map { Constants.BASE_URL + it },
            stickerList = pack.stickers.map { Constants.BASE_URL + it },
            categoryId = pack.categoryId,
            trayLink = Constants.BASE_URL + pack.tray
        )
    }

    /**
     * Downloads the pack's stickers ("1.webp", "2.webp", ...) and its tray into the pack's
     * directory, reporting the share done after each file, then records the pack in the
     * downloaded contents JSON.
     */
    suspend fun downloadPack(pack: PackPreview, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        val dir = fileProvider.provideDownloadedPackDir(pack.identifier)
        // Three stickers give 1.webp, 2.webp, 3.webp and tray.png, four files in that order.
        val files = pack.stickerList.mapIndexed { i, url -> url to "${i + 1}.webp" } + (pack.trayLink to "tray.png")
        files.forEachIndexed { i, (url, name) ->
            File(dir, name).writeBytes(api.downloadImage(url).bytes())
            // With four files, progress reads 0.25, 0.5, 0.75 and 1.0. It is called on the IO
            // thread.
            onProgress((i + 1f) / files.size)
        }
        // Runs only after every file is written, so a failed download leaves files on disk but no
        // entry for WhatsApp.
        saveContentsJson(pack)
    }

    private fun saveContentsJson(pack: PackPreview) {
        val file = fileProvider.provideDownloadedContentJson()
        // Read, change, write: other packs already recorded in the file are kept.
        val json = file.readText().let {
            if (it.isEmpty()) MainSerializedJson() else gson.fromJson(it, MainSerializedJson::class.java)
        }
        json.androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.lansara.namestickers"
        json.iosAppStoreLink = ""
        val serialized = StickerPackSerialized().apply {
            identifier = pack.identifier
            name = pack.name
            publisher = "Sample Publisher"
            // Matches the tray file name that downloadPack writes.
            trayImageFile = "tray.png"
            animatedStickerPack = pack.isAnimated
            stickers = pack.stickerList.indices.map { i ->
                StickerSerialized().apply {
                    // Numbering starts at 1, the same as in downloadPack, so each entry names an
                    // existing file.
                    imageFile = "${i + 1}.webp"
                    // Every sticker gets the same fixed pair of emojis.
                    emojis = mutableListOf("😄", "😀")
                    animatedSticker = pack.isAnimated
                }
            }.toMutableList()
        }
        // The new or updated pack goes first and replaces any entry with the same identifier, so
        // downloading again never duplicates a pack.
        json.stickerPacks = listOf(serialized) + json.stickerPacks.orEmpty().filter { it.identifier != pack.identifier }
        file.writeText(gson.toJson(json))
    }
}
