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
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import kotlin.coroutines.cancellation.CancellationException
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Holds no state: every call reads the current windows again, so results reflect the screen at
 * that moment.
 */
object AppScreen {
    /**
     * Walks the view tree depth first and collects every Compose root, including those nested
     * inside ordinary view groups.
     */
    private fun View.composeRoots(): List<ViewRootForTest> = when (this) {
        is ViewRootForTest -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    private fun roots(): List<ViewRootForTest> {
        // The root view of every window is read from the hidden WindowManagerGlobal singleton by
        // reflection, so dialogs, popups and sheets are found along with the activity's window.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return windows.filterIsInstance<View>().flatMap { it.composeRoots() }
    }

    /** Every node of every window, with the view that holds it (merged as a screen reader sees them, or not). */
    fun nodes(merged: Boolean = true): List<Pair<View, SemanticsNode>> {
        // Puts the node first and then each child's subtree, so the list follows tree order.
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
        // 50 ms of looper time lets pending frame callbacks and posted work run before the layout
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots().forEach {
            val root = it.view.javaClass.getMethod("getRoot").invoke(it.view)!!
            val flag = Boolean::class.javaPrimitiveType
            // The root node and its internal remeasure request are reached by reflection, called
            // with all three flags set. This forces the whole root to be measured again before
            // layout.
            root.javaClass.getMethod("requestRemeasure\$ui_release", flag, flag, flag).invoke(root, true, true, true)
            it.measureAndLayoutForTest()
        }
    }

    /**
     * Joins the node's text, its editable text and its content description with spaces, skipping
     * absent ones. A field labelled "Код" holding "12" yields "Код 12", so a label can be matched
     * in a field's text.
     */
    private fun SemanticsNode.text() = listOfNotNull(config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")).joinToString(" ")

    /**
     * Blank results are dropped, so nodes without any text don't appear in the list.
     */
    fun texts() = nodes().map { it.second.text() }.filter { it.isNotBlank() }

    /**
     * The timeout runs on wall time, not looper time. Each round runs a frame and sleeps 20 ms, so
     * server answers on other threads get real time to arrive.
     */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before any frame, so a condition that already holds returns at
        // once.
        while (!condition()) {
            if (System.currentTimeMillis() > end)
                // The failure message carries the latest toast and every text on screen, showing
                // what was there instead.
                throw AssertionError("$what: not so; toast \"${ShadowToast.getTextOfLatestToast()}\"; screen ${texts()}")
            frame()
            Thread.sleep(20)
        }
    }

    /**
     * Matches a substring of any node's text, so part of a longer text is enough.
     */
    fun await(text: String, timeoutMs: Long = 20_000) = waitUntil("\"$text\" shown", timeoutMs) { texts().any { text in it } }

    private fun find(what: String, match: (SemanticsNode) -> Boolean): SemanticsNode {
        // Waits until exactly one node matches, so a missing or ambiguous match fails with the
        // timeout instead of picking one.
        waitUntil(what) { nodes().count { match(it.second) } == 1 }
        return nodes().single { match(it.second) }.second
    }

    /** Clicks the one enabled button (or other clickable) that shows the text. */
    fun click(text: String) {
        // The joined Text must match exactly, so a button whose text has extra words is not
        // clicked. Disabled nodes are skipped.
        find("one button \"$text\"") { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == text }
            .config[SemanticsActions.OnClick].action!!()
        // Idles the looper so the click's effects run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the value into the one editable field (the one whose label or hint shows `label`, if given). */
    fun input(value: String, label: String? = null) {
        // Without a label, exactly one editable field may be on screen; with one, the label may be
        // any part of the field's text.
        find("one field ${label ?: ""}") { SemanticsActions.SetText in it.config && (label == null || label in it.text()) }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        // A frame passes so the typed text reaches the field's text layout.
        frame()
    }

    /** Taps the text that shows `text` on its word `at` (a link inside a text). */
    fun tap(text: String, at: String) {
        // Lays out first so that positions and the text layout are current.
        frame()
        // Reads the unmerged tree, where the text node itself carries GetTextLayoutResult, the
        // layout the word is measured in.
        val (view, node) = nodes(merged = false).single { text in it.second.text() && SemanticsActions.GetTextLayoutResult in it.second.config }
        val layout = ArrayList<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single()
        // Uses the centre of the word's second character, offset by the node's position. For a
        // word starting at index 10, character 11's box is used, which keeps the point off the
        // word's first edge.
        val point = node.positionInRoot + layout.getBoundingBox(layout.layoutInput.text.indexOf(at) + 1).center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // ACTION_DOWN is 0 and ACTION_UP is 1, so action * 50 gives event times of time and
            // time + 50 ms under the same down time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50L, action, point.x, point.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Touches, as a finger does, the icon button (a clickable that shows no text: found by where it stands) that
     *  stands rightmost on the row of the text `beside` (found in the unmerged tree), e.g. a page header's action. */
    fun touchIcon(beside: String) {
        // The target is searched again on every poll, since the label and the icons may not be
        // laid out yet.
        var target: Pair<View, SemanticsNode>? = null
        waitUntil("an icon beside \"$beside\"") {
            // The label is matched in the unmerged tree, where a header's text stays a node of its
            // own.
            val label = nodes(merged = false).firstOrNull { it.second.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == beside }
            // A candidate must sit in the label's view, be clickable and enabled, carry no text,
            // not be an editable field, have non-empty bounds, and overlap the label's vertical
            // range.
            target = nodes().filter { (view, it) -> label != null && view == label.first && SemanticsActions.OnClick in it.config &&
                SemanticsProperties.Text !in it.config && SemanticsActions.SetText !in it.config && SemanticsProperties.Disabled !in it.config &&
                !it.boundsInRoot.isEmpty && it.boundsInRoot.top < label.second.boundsInRoot.bottom && it.boundsInRoot.bottom > label.second.boundsInRoot.top }
                .maxByOrNull { it.second.boundsInRoot.right }
            target != null
        }
        val (view, node) = target!!
        // The touch goes to the centre of the icon's bounds, so the view's own touch handling runs
        // and not just the semantic action.
        val point = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50L, action, point.x, point.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the topmost enabled clickable whose text holds `text` (a list row, a day, a time). */
    fun tapFirst(text: String) {
        // Kept as a lambda so the list is rebuilt on every call. Sorting by the top edge makes the
        // first entry the highest on screen.
        val buttons = { nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Disabled !in it.config &&
            text in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: "") }.sortedBy { it.boundsInRoot.top } }
        waitUntil("a clickable \"$text\"") { buttons().isNotEmpty() }
        // The list is read again after the wait, and the topmost match is clicked.
        buttons().first().config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the drawer with the top bar's menu button (its leftmost unlabelled clickable) and picks the item. */
    fun fromDrawer(item: String) {
        // Top-bar buttons are taken to be unlabelled clickables with some width whose bottom lies
        // above 64 in root coordinates. The leftmost of them is pressed as the menu.
        waitUntil("the top bar's menu button") { nodes().any { SemanticsActions.OnClick in it.second.config &&
            SemanticsProperties.Text !in it.second.config && it.second.boundsInRoot.width > 0 && it.second.boundsInRoot.bottom < 64 } }
        nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            it.boundsInRoot.width > 0 && it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        // The drawer counts as open once its "Close navigation menu" description is on screen.
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click(item)
        // Waits for that description to go, so the caller continues with the drawer closed.
        waitUntil("the drawer closed") { "Close navigation menu" !in texts() }
    }

    /**
     * An open Material3 drop-down menu (its Popup) asks for the next frame for ever, to follow its window's position,
     * which keeps Robolectric's looper busy. In the compositions of windows made while this is in force such an endless
     * frame loop ends at once (Compose's own test rule does the same with its InfiniteAnimationPolicy), so a menu can
     * be opened and its item tapped. For a menu whose item calls nothing a test can reach (a form's own state). Call it
     * before the activity starts; close() restores the default.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun endlessFramesStopped(): AutoCloseable {
        val policy = object : InfiniteAnimationPolicy {
            // Every infinite operation is cancelled at once instead of running, which ends the
            // popup's frame loop.
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("endless frame loop")
        }
        // Every window recomposer created from now on gets the policy; windows that already exist
        // keep theirs.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(policy) }
        // Closing restores the default lifecycle-aware factory; windows made in the meantime keep
        // the policy.
        return AutoCloseable { WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware) }
    }

    /** The identity document form (a passport, with SNILS) filled in and saved; its labels stand beside its fields,
     *  which are filled top to bottom (series, number, date, issuer; SNILS last). */
    fun enterIdentityDocument(document: List<String> = listOf("4510", "123456", "02012010", "ОВД района"), snils: String = "11223344595") {
        // Waits for the issuer label so the form is on screen before fields are read.
        await("Кем выдан")
        // Fields are read again before each entry and ordered by their top edge, because typing
        // may recompose them.
        val fields = { nodes().map { it.second }.filter { SemanticsActions.SetText in it.config }.sortedBy { it.boundsInRoot.top } }
        // The document values fill the first fields in order and the SNILS goes into the lowest
        // field. With the defaults, four fields get series, number, date and issuer.
        document.forEachIndexed { i, value -> fields()[i].setText(value) }
        fields().last().setText(snils)
        click("Сохранить")
    }

    /** Presses the digit buttons of the PIN screen (CustomPinActivity, a plain View screen). */
    fun enterPin(activity: android.app.Activity, pin: String) = pin.forEach { digit ->
        val found = ArrayList<View>()
        // Finds the single Button labelled with the digit in the activity's view tree and clicks
        // it, then idles the looper, one digit at a time.
        activity.window.decorView.findViewsWithText(found, digit.toString(), View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<android.widget.Button>().single { it.text == digit.toString() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses a node a test has found (its click action), then lets the app react. */
    fun SemanticsNode.press() { config[SemanticsActions.OnClick].action!!(); shadowOf(Looper.getMainLooper()).idle() }

    /** Types the value into a field a test has found, then lets a frame pass. */
    fun SemanticsNode.setText(value: String) { config[SemanticsActions.SetText].action!!(AnnotatedString(value)); var n = 0; waitUntil("typed") { n++ > 0 } }
}

