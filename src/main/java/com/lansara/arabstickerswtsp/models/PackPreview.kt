package com.lansara.arabstickerswtsp.models

/**
 * One pack as the screens show it: a catalogue pack (URLs), a random pack or one of my editor packs
 * (editorList holds the local files of its filled slots).
 */
data class PackPreview(
    val identifier: String,
    val name: String,
    val isAnimated: Boolean = false,
    val thumbList: List<String> = emptyList(),
    val stickerList: List<String> = emptyList(),
    val editorList: List<String> = emptyList(),
    val categoryId: Int = 0,
    val trayLink: String = ""
)
