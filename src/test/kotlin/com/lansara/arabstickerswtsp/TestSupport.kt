package com.lansara.arabstickerswtsp

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider

fun string(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<App>().getString(id, *args)

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text))

fun ComposeTestRule.exists(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.hasDescription(id: Int) = exists(hasContentDescription(string(id)))

/** The texts on screen (every window), in tree order. */
fun ComposeTestRule.texts(): List<String> {
    fun of(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::of)
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::of)
}
