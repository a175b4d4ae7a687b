/*
 * Exposes the category list to its screen: the factory builds the ViewModel from the App's
 * container, and the list is read from the sticker repository once, at construction, and not
 * refreshed afterwards.
 */
package com.lansara.arabstickerswtsp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lansara.arabstickerswtsp.App
import com.lansara.arabstickerswtsp.models.raw.Category
import com.lansara.arabstickerswtsp.repo.StickerRepository

class CategoryViewModel(stickerRepository: StickerRepository) : ViewModel() {
    val categoryList: List<Category> = stickerRepository.getCategories()

    companion object {
        val factory = viewModelFactory {
            initializer { CategoryViewModel((this[APPLICATION_KEY] as App).container.stickersRepository) }
        }
    }
}
