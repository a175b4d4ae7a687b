package com.lansara.arabstickerswtsp.models

/** The pack that is handed to WhatsApp: its identifier in our provider and its name. */
data class StickerPack(val identifier: String, val name: String)
