package com.lansara.arabstickerswtsp.com.lansara.arabstickerswtsp.models

/** What RandomRepository.addNewPack records: the pack's stickers and which of them are animated. */
data class RandomPackPreview(
    val identifier: String,
    val isAnimated: Boolean,
    val stickerList: List<String>,
    val animatedList: List<Boolean>
)
