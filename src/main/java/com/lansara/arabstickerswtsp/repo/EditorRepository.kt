/*
 * Keeps the user's editor sticker packs in memory and saves them to two files through
 * FileProvider. On construction the pack store file is parsed into editorWrapper, and an empty
 * file yields an empty EditorWrapper. Each add, modify or delete rewrites that store and then
 * regenerates a serialized contents JSON that lists every pack and its filled slots. sync reloads
 * one pack from the store file over the in-memory copy. saveEditorImage writes a pack's tray image
 * and one sticker image, then returns the sticker path for the caller to keep in a slot.
 */
package com.lansara.arabstickerswtsp.repo

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.utils.RandomPackNameGenerator
import com.lansara.arabstickerswtsp.models.editor.EditorCategory
import com.lansara.arabstickerswtsp.models.editor.EditorPack
import com.lansara.arabstickerswtsp.models.editor.EditorSlot
import com.lansara.arabstickerswtsp.models.editor.EditorWrapper
import com.lansara.arabstickerswtsp.models.raw.MainModel
import com.lansara.arabstickerswtsp.models.serilized.MainSerializedJson
import com.lansara.arabstickerswtsp.models.serilized.StickerPackSerialized
import com.lansara.arabstickerswtsp.models.serilized.StickerSerialized
import com.lansara.arabstickerswtsp.utils.FileProvider
import com.lansara.arabstickerswtsp.utils.writeBitmap
import com.google.gson.Gson

class EditorRepository(
    private val fileProvider: FileProvider
) {

    val gson = Gson()

    /**
     * Number of empty slots that each new pack from initEditorPack starts with.
     */
    val SLOT_NUMBER = 10

    /**
     * In-memory source of truth for all packs; saveEditorWrapper serializes it whole, so direct
     * changes to it reach disk only on the next save.
     */
    var editorWrapper: EditorWrapper

    init {
        val json = fileProvider.provideEditorPackStore().readText()
        editorWrapper = if (json.isEmpty()) EditorWrapper() else gson.fromJson(json, EditorWrapper::class.java)
    }

    fun initEditorPack() = EditorPack().apply {
        // Five-character identifier; it is the match key for every lookup here and is also written
        // out as the serialized pack name.
        identifier = RandomPackNameGenerator.getAlphaNumericString(5)
        repeat(SLOT_NUMBER) {
            mEditorSlots.add(EditorSlot())
        }
    } // new pack with SLOT_NUMBER empty slots

    fun getEditorPackById(id: String): EditorPack? = editorWrapper.mEditorPacks.find { it.identifier == id }

    /**
     * Categories come from the bundled app raw JSON, not from the pack store.
     */
    suspend fun getEditorCategories() : List<EditorCategory> {
        val json = fileProvider.provideAppRawJson().readText()
        return gson.fromJson(json, MainModel::class.java).mEditorCategory
    }

    suspend fun addOrModifyPack(editorPack: EditorPack) {
        // The identifier decides the path: with no match the pack is appended, and with a match it
        // is replaced at its position.
        val index = editorWrapper.mEditorPacks.indexOfFirst { it.identifier == editorPack.identifier }
        Log.d("EditorRepository", "addOrModifyPack: $index")
        if (index == -1) {
            addEditorPack(editorPack)
        } else {
            modifyEditorPack(editorPack)
        }
    }

    private suspend fun addEditorPack(editorPack: EditorPack, index: Int? = null) {
        if (index != null) {
            editorWrapper.mEditorPacks.add(index, editorPack)
        } else {
            editorWrapper.mEditorPacks.add(editorPack)
        }

        // The store is written first, and the contents JSON is then rebuilt from the same
        // editorWrapper.
        saveEditorWrapper()
        saveContentsJson()
    }

    suspend fun deleteEditorPackById(id: String) {
        // Only the first pack with this id is removed; both saves run even when nothing matched.
        editorWrapper.mEditorPacks.find { it.identifier == id }?.also {
            editorWrapper.mEditorPacks.remove(it)
        }
        saveEditorWrapper()
        saveContentsJson()
    }

    private suspend fun modifyEditorPack(editorPack: EditorPack) {
        // version is kept as a numeric string, so "3" becomes "4"; it is written out as
        // imageDataVersion in the contents JSON.
        editorPack.version = (editorPack.version.toInt() + 1).toString()
        val index = editorWrapper.mEditorPacks.indexOfFirst { it.identifier == editorPack.identifier }
        Log.d("EditorRepository", "addOrModifyPack: $index")
        if (index != -1) {
            // Removing and then re-inserting at the same index keeps the pack's place in the list.
            editorWrapper.mEditorPacks.removeAt(index)
        }
        addEditorPack(editorPack, index)
    }

    private fun saveEditorWrapper() {
        fileProvider.provideEditorPackStore().writeText(gson.toJson(editorWrapper))
    }

    fun getMyStickerPacks(): MainSerializedJson? {
        val file = fileProvider.provideEditorContentJson()
        // An empty contents file means nothing has been saved yet, which is reported as null.
        return (if (file.readText().isEmpty()) null else gson.fromJson(
            file.readText(),
            MainSerializedJson::class.java
        ))
    }

    private fun saveContentsJson() {
        val mainSerializedJson = MainSerializedJson().apply {
            iosAppStoreLink = ""
            androidPlayStoreLink = "https://play.google.com/store/apps/details?id=com.lansara.namestickers"
            // One serialized pack per editor pack, rebuilt from scratch on every save.
            stickerPacks = editorWrapper. mEditorPacks.map { editorPack ->
                StickerPackSerialized().apply {
                    avoidCache = false
                    identifier = editorPack.identifier
                    trayImageFile = "tray.png"
                    imageDataVersion = editorPack.version
                    licenseAgreementWebsite = ""
                    name = editorPack.identifier
                    privacyPolicyWebsite = ""
                    publisher = "Sample Publisher"
                    publisherEmail = "contact@publisher.example"
                    publisherWebsite = "https://play.google.com/store/apps/developer?id=Sample Publisher"
                    animatedStickerPack = false

                    // Slots without an editorObject are skipped, so a pack with 3 of its 10 slots
                    // filled lists 3 stickers.
                    editorPack.mEditorSlots.forEach {
                        if (it.editorObject != null) {
                            stickers.add(StickerSerialized().apply {
                                emojis = mutableListOf( "\uD83D\uDE04", "\uD83D\uDE00" )
                                // A full path such as the one saveEditorImage returns is cut down
                                // to its last segment.
                                imageFile = it.fileName!!.substringAfterLast('/') // only the file name
                            })
                        }
                    }

                }
            }
        }

        fileProvider.provideEditorContentJson().writeText(gson.toJson(mainSerializedJson).also { Log.d("EditorRepository", "saveContentsJson: $it") })
    }

    fun sync(id: String) {
        val json = fileProvider.provideEditorPackStore().readText()
        // The store file holds the last saved state, so this drops any unsaved in-memory edits to
        // that pack.
        val backup = if (json.isEmpty()) EditorWrapper() else gson.fromJson(json, EditorWrapper::class.java)

        val indexInBackup = backup.mEditorPacks.indexOfFirst{ id == it.identifier } // find id
        val indexInEditorWrapper = editorWrapper.mEditorPacks.indexOfFirst{ id == it.identifier }

        // If the pack is missing from either copy, memory is left unchanged.
        if (indexInBackup == -1 || indexInEditorWrapper == -1)
            return

        // The list entry is replaced with a new object, so references held to the old pack no
        // longer track editorWrapper.
        editorWrapper.mEditorPacks[indexInEditorWrapper] = backup.mEditorPacks[indexInBackup]
    }

    suspend fun saveEditorImage(bitmap: Bitmap, id: String, index: Int): String {
        val trayFile = fileProvider.provideEditorTray(id)
        Log.d("EditorRepository", "saveEditorImage: "+trayFile.absolutePath)
        // The tray image is a 96x96 downscale of the same bitmap; the full bitmap is what goes
        // into the sticker file.
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, false)
        writeBitmap(outputFile = trayFile, bitmap = scaledBitmap, Bitmap.CompressFormat.PNG, 70)

        // WEBP_LOSSY exists from API 30 (R); older versions fall back to the plain WEBP format.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val stickerFile = fileProvider.provideEditorSticker(id, index)
            writeBitmap(outputFile = stickerFile, bitmap = bitmap, Bitmap.CompressFormat.WEBP_LOSSY, 70)
            stickerFile.absolutePath
        }
        else{
            val stickerFile = fileProvider.provideEditorSticker(id, index )
            writeBitmap(outputFile = stickerFile, bitmap = bitmap, Bitmap.CompressFormat.WEBP, 70)
            stickerFile.absolutePath
        }
    }

    /**
     * Returns null when no contents JSON has been saved yet.
     */
    fun getEditorStickerPacks(): List<StickerPackSerialized>?
    {
        return getMyStickerPacks()?.let { it.stickerPacks!! }
    }

}
