/*
 * Shared helpers for the Robolectric Compose tests. They cover resource strings from App, polling
 * waits and existence checks over semantics nodes, a more-menu shortcut and a dump of on-screen
 * texts. There are also a content provider that answers the whitelist check and readers of
 * activity state. The waits poll fetchSemanticsNodes until a match appears, and waitUntil throws
 * once the timeout passes, 20 seconds by default. held reaches view models owned by navigation
 * entries by reflecting through androidx objects below the activity's ViewModelStore.
 */
package com.lansara.arabstickerswtsp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lansara.arabstickerswtsp.viewmodels.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Formats with args through getString, so format placeholders in the resource are filled.
 */
fun string(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<App>().getString(id, *args)

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text))

/**
 * Returns a boolean rather than asserting, so tests can check that something is absent.
 */
fun ComposeTestRule.exists(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.hasDescription(id: Int) = exists(hasContentDescription(string(id)))

/** Picks an item of the more menu on MAIN. */
fun ComposeTestRule.menu(item: Int) {
    onNodeWithContentDescription(string(R.string.content_more)).performClick()
    onNodeWithText(string(item)).performClick()
}

/** The texts on screen (every window), in tree order. */
fun ComposeTestRule.texts(): List<String> {
    // Takes a node's own Text values, then recurses into its children, so a parent's texts come
    // before its children's.
    fun of(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::of)
    // One root per window, dialogs included, which is why texts from every window appear.
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::of)
}

/** WhatsApp's white-list provider, played by the tests: it has the packs in [added]. */
class WhatsAppWhitelist : ContentProvider() {
    override fun onCreate() = true
    /**
     * Answers with one row in a "result" column: 1 when the identifier query parameter is in
     * added, otherwise 0.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (uri.getQueryParameter("identifier") in added) 1 else 0)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Lives in the companion, so it is shared by every test in the process; install clears it
         * before adding.
         */
        val added = mutableSetOf<String>()

        fun install(vararg packs: String) {
            added.clear()
            added.addAll(packs)
            // Registers the provider under the authority the app queries, so the app sees these
            // packs as already added.
            Robolectric.setupContentProvider(WhatsAppWhitelist::class.java, "com.whatsapp.provider.sticker_whitelist_check")
        }
    }
}

/** The ENABLE_STICKER_PACK intent that the activity sent through its launcher, if any. */
fun ComponentActivity.whatsappIntent(): Intent? =
    shadowOf(this).nextStartedActivityForResult?.intent?.takeIf { it.action == "com.whatsapp.intent.action.ENABLE_STICKER_PACK" }

/** The [type] view model that a navigation entry holds; the entries' stores hang off the activity's. */
fun <T : ViewModel> ComponentActivity.held(type: Class<T>): T {
    // Compares by identity, so objects with their own equals are still told apart and reference
    // cycles end the search.
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    // Depth-first search that returns the first object of the wanted type; depth counts the steps
    // still allowed.
    fun find(o: Any?, depth: Int): Any? = when {
        type.isInstance(o) -> o
        // Stops at null, when depth runs out, or at an object already visited.
        o == null || depth == 0 || !seen.add(o) -> null
        o is Map<*, *> -> o.values.firstNotNullOfOrNull { find(it, depth - 1) }
        o is Iterable<*> -> o.firstNotNullOfOrNull { find(it, depth - 1) }
        o is Array<*> -> o.firstNotNullOfOrNull { find(it, depth - 1) }
        // Only androidx classes are opened by reflection; any other object is a dead end unless it
        // is a map, iterable, array or the wanted type.
        !o.javaClass.name.startsWith("androidx.") -> null
        else -> generateSequence<Class<*>>(o.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
            .firstNotNullOfOrNull { find(it.apply { isAccessible = true }.get(o), depth - 1) }
    }
    // Starts from the activity's own ViewModelStore and allows up to eight steps below it.
    return type.cast(find(viewModelStore, 8))
}

/**
 * Returns the activity-scoped MainViewModel rather than one held by a navigation entry.
 */
fun ComponentActivity.mainViewModel() = ViewModelProvider(this)[MainViewModel::class.java]
