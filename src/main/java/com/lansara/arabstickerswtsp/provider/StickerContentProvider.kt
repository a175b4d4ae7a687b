/*
 * Every call reads all contents JSON files that FileProvider lists and parses them into Source
 * entries. Each entry pairs a pack with its enclosing JSON, for the store links, and with the
 * directory of its files. Nothing is cached, so a pack saved moments ago is served at once. query
 * gives metadata rows for one pack or all of them, and sticker rows only for a named pack.
 * openAssetFile opens one file from the named pack's directory read-only, and writes are refused.
 */
package com.lansara.arabstickerswtsp.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.models.serilized.MainSerializedJson
import com.lansara.arabstickerswtsp.models.serilized.StickerPackSerialized
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves our packs to WhatsApp, as its sticker integration asks: metadata, metadata/<id>,
 * stickers/<id> and stickers_asset/<id>/<file>, for downloaded, random and editor packs alike.
 */
class StickerContentProvider : ContentProvider() {

    /**
     * Keeps the enclosing JSON because the store links live at file level, not per pack.
     */
    private class Source(val json: MainSerializedJson, val pack: StickerPackSerialized, val dir: File)

    override fun onCreate() = true

    private fun packs(): List<Source> {
        // provideContentSources yields pairs of a JSON file and a function that maps a pack
        // identifier to its directory.
        val fileProvider = (context!!.applicationContext as App).container.fileProvider
        return fileProvider.provideContentSources().flatMap { (file, dirOf) ->
            val text = file.readText()
            // An empty file contributes no packs instead of failing the parse.
            if (text.isEmpty()) return@flatMap emptyList()
            val json = Gson().fromJson(text, MainSerializedJson::class.java)
            json.stickerPacks.orEmpty().map { Source(json, it, dirOf(it.identifier)) }
        }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val segments = uri.pathSegments
        // "metadata/abc" gives segments ["metadata", "abc"] and id "abc". A bare "metadata" gives
        // a null id, which matches every pack.
        val id = segments.getOrNull(1)
        val found = packs().filter { id == null || it.pack.identifier == id }
        return when (segments.firstOrNull()) {
            "metadata" -> MatrixCursor(PACK_COLUMNS).apply {
                found.forEach { s ->
                    val p = s.pack
                    // Values follow PACK_COLUMNS order exactly, and booleans become 1 or 0.
                    addRow(arrayOf<Any?>(p.identifier, p.name, p.publisher, p.trayImageFile,
                        s.json.androidPlayStoreLink, s.json.iosAppStoreLink, p.publisherEmail,
                        p.publisherWebsite, p.privacyPolicyWebsite, p.licenseAgreementWebsite,
                        p.imageDataVersion, if (p.avoidCache) 1 else 0, if (p.animatedStickerPack) 1 else 0))
                }
            }
            "stickers" -> MatrixCursor(arrayOf(STICKER_FILE_NAME, STICKER_EMOJI)).apply {
                // With no id the cursor stays empty, so stickers are only listed for a named pack.
                if (id != null) found.forEach { s ->
                    s.pack.stickers.forEach { addRow(arrayOf(it.imageFile, it.emojis.joinToString(","))) }
                }
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "stickers_asset") throw FileNotFoundException(uri.toString())
        val source = packs().find { it.pack.identifier == segments[1] } ?: throw FileNotFoundException(uri.toString())
        val file = File(source.dir, segments[2])
        // A missing name or a directory is reported as not found rather than opened.
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        // Covers the whole file, from offset 0 to its current length.
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    /**
     * "stickers_asset/abc/tray.png" gives image/png. Every other asset name, such as "1.webp",
     * gives image/webp.
     */
    override fun getType(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        "metadata", "stickers" -> "vnd.android.cursor.dir/vnd.$AUTHORITY.${uri.pathSegments.first()}"
        "stickers_asset" -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> null
    }

    /**
     * insert, delete and update all throw, so nothing outside the app can change the packs.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException()

    companion object {
        // The same value goes into the add-pack intent and the white-list query, so the three must
        // agree.
        const val AUTHORITY = "com.lansara.arabstickerswtsp.stickercontentprovider"
        private const val STICKER_FILE_NAME = "sticker_file_name"
        private const val STICKER_EMOJI = "sticker_emoji"
        // The order here must match the addRow order in query.
        private val PACK_COLUMNS = arrayOf(
            "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
            "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version",
            "whatsapp_will_not_cache_stickers", "animated_sticker_pack"
        )
    }
}
