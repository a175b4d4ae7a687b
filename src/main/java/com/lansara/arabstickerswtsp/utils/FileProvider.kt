package com.lansara.arabstickerswtsp.utils

import android.app.Application
import java.io.File

/**
 * Where the app keeps its data under filesDir. Files are created empty on first use, so callers
 * read "" as "no data"; pack directories are created on demand.
 */
class FileProvider(private val application: Application) {

    private fun file(path: String): File = File(application.filesDir, path).apply {
        parentFile?.mkdirs()
        if (!exists()) createNewFile()
    }

    private fun dir(path: String): File = File(application.filesDir, path).apply { mkdirs() }

    fun provideAppRawJson() = file("main.json")

    fun provideEditorPackStore() = file("editor/store.json")

    fun provideEditorContentJson() = file("editor/contents.json")

    fun provideEditorTray(id: String) = File(dir("editor/$id"), "tray.png")

    fun provideEditorSticker(id: String, index: Int) = File(dir("editor/$id"), "$index.webp")

    fun provideRandomContentJson() = file("random/contents.json")

    fun provideRandomPackDir(identifier: String) = dir("random/$identifier")

    fun provideDownloadedContentJson() = file("downloaded/contents.json")

    fun provideDownloadedPackDir(identifier: String) = dir("downloaded/$identifier")

    /** The contents JSON files of the three kinds of pack, each with the directory of a pack by id. */
    fun provideContentSources(): List<Pair<File, (String) -> File>> = listOf(
        provideDownloadedContentJson() to ::provideDownloadedPackDir,
        provideRandomContentJson() to ::provideRandomPackDir,
        provideEditorContentJson() to { id -> dir("editor/$id") }
    )
}
