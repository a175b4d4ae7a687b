/*
 * StickerRepository writes these objects and StickerContentProvider reads them back. Each
 * StickerPackSerialized becomes one metadata row, and each StickerSerialized becomes one sticker
 * row. Mutable properties with defaults let the writer fill a fresh object field by field, and a
 * key missing when read keeps its default.
 */
package com.lansara.arabstickerswtsp.models.serilized

import com.google.gson.annotations.SerializedName

/** A contents JSON in the shape WhatsApp's sticker provider serves. */
class MainSerializedJson {
    @SerializedName("android_play_store_link")
    var androidPlayStoreLink: String? = null

    @SerializedName("ios_app_store_link")
    var iosAppStoreLink: String? = null

    /**
     * Nullable, so a file without the key parses to null; readers go through orEmpty().
     */
    @SerializedName("sticker_packs")
    var stickerPacks: List<StickerPackSerialized>? = null
}

class StickerPackSerialized {
    @SerializedName("identifier") var identifier: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("publisher") var publisher: String = ""
    /**
     * A file name inside the pack's directory, not a path or URL.
     */
    @SerializedName("tray_image_file") var trayImageFile: String = ""
    @SerializedName("image_data_version") var imageDataVersion: String = "1"
    /**
     * The provider sends this as 1 or 0.
     */
    @SerializedName("avoid_cache") var avoidCache: Boolean = false
    @SerializedName("publisher_email") var publisherEmail: String = ""
    @SerializedName("publisher_website") var publisherWebsite: String = ""
    @SerializedName("privacy_policy_website") var privacyPolicyWebsite: String = ""
    @SerializedName("license_agreement_website") var licenseAgreementWebsite: String = ""
    /**
     * saveContentsJson sets this and every sticker's animatedSticker from the same pack flag.
     */
    @SerializedName("animated_sticker_pack") var animatedStickerPack: Boolean = false
    @SerializedName("stickers") var stickers: MutableList<StickerSerialized> = mutableListOf()
}

class StickerSerialized {
    @SerializedName("image_file") var imageFile: String = ""
    /**
     * The provider joins these with commas into one sticker_emoji value.
     */
    @SerializedName("emojis") var emojis: MutableList<String> = mutableListOf()
    @SerializedName("animated_sticker") var animatedSticker: Boolean = false
}
