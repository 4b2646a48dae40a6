/*
 * Reads and drives what the app shows (its activities, dialogs and sheets) through their Compose semantics, while
 * the app keeps its own main-thread dispatcher. (The compose test rules run effects on an unconfined test dispatcher
 * that resumes a coroutine on the network thread which answered, so the app's navigation and toasts after a server
 * call fail off the main thread.) Launch the activity with ActivityScenario, then: await("text"), click("text"),
 * input("value", "label"), tap("text", "word"), texts(); waitUntil(...) runs the main looper while it waits.
 */
package ru.jalnezo.simedpatientcommon.testing

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

object AppScreen {
    private fun View.composeRoots(): List<ViewRootForTest> = when (this) {
        is ViewRootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return windows.filterIsInstance<View>().flatMap { it.composeRoots() }
    }

    /** Every node of every window, with the view that holds it (merged as a screen reader sees them, or not). */
    fun nodes(merged: Boolean = true): List<Pair<View, SemanticsNode>> {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return roots().flatMap { root ->
            val owner = root.semanticsOwner
            (if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode).all().map { root.view to it }
        }
    }

    /** Lets a frame pass, then measures and lays out what changed, as a device's draw pass does (Robolectric draws
     *  nothing): a field's text layout then holds the typed text, and positions are those a touch is dispatched to.
     *  The root is measured again as a whole, since a page that a navigation swapped in is otherwise left unmeasured. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots().forEach {
            val root = it.view.javaClass.getMethod("getRoot").invoke(it.view)!!
            val flag = Boolean::class.javaPrimitiveType
            root.javaClass.getMethod("requestRemeasure\$ui_release", flag, flag, flag).invoke(root, true, true, true)
            it.measureAndLayoutForTest()
        }
    }

    private fun SemanticsNode.text() = listOfNotNull(config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).joinToString(" ")

    fun texts() = nodes().map { it.second.text() }.filter { it.isNotBlank() }

    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end)
                throw AssertionError("$what: not so; toast \"${ShadowToast.getTextOfLatestToast()}\"; screen ${texts()}")
            frame()
            Thread.sleep(20)
        }
    }

    fun await(text: String, timeoutMs: Long = 20_000) = waitUntil("\"$text\" shown", timeoutMs) { texts().any { text in it } }

    private fun find(what: String, match: (SemanticsNode) -> Boolean): SemanticsNode {
        waitUntil(what) { nodes().count { match(it.second) } == 1 }
        return nodes().single { match(it.second) }.second
    }

    /** Clicks the one enabled button (or other clickable) that shows the text. */
    fun click(text: String) {
        find("one button \"$text\"") { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == text }
            .config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the value into the one editable field (the one whose label or hint shows `label`, if given). */
    fun input(value: String, label: String? = null) {
        find("one field ${label ?: ""}") { SemanticsActions.SetText in it.config && (label == null || label in it.text()) }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        frame()
    }

    /** Taps the text that shows `text` on its word `at` (a link inside a text). */
    fun tap(text: String, at: String) {
        frame()
        val (view, node) = nodes(merged = false).single { text in it.second.text() && SemanticsActions.GetTextLayoutResult in it.second.config }
        val layout = ArrayList<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
        val point = node.positionInRoot + layout.getBoundingBox(layout.layoutInput.text.indexOf(at) + 1).center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50L, action, point.x, point.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the digit buttons of the PIN screen (CustomPinActivity, a plain View screen). */
    fun enterPin(activity: android.app.Activity, pin: String) = pin.forEach { digit ->
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, digit.toString(), View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<android.widget.Button>().single { it.text == digit.toString() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
