package com.lansara.arabstickerswtsp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

/**
 * Remembers that the keyboard was shown, and clears focus once it has been closed again.
 */
suspend fun clearFocusOnKeyboardDismissAction(
    focusManager: FocusManager,
    keyboardOpenState: State<Boolean>,
    keyboardAppearedState: MutableState<Boolean>
) {
    if (keyboardOpenState.value) {
        keyboardAppearedState.value = true
    } else if (keyboardAppearedState.value) {
        focusManager.clearFocus()
    }
}
