/*
 * Robolectric tests for SpannedTextAccessHelper, which exposes a TextView's spanned text as
 * virtual accessibility items. The TextView holds a heading, a link inside a sentence, an image
 * placeholder with alt text and an ordered list item. The tests read the items through the node
 * provider, find the link from a touch point, click it and swap the helper's strings. Native
 * graphics mode gives real text layout, so the line and glyph positions behind bounds and hit
 * testing are measured.
 */
package unnamed

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SpannedTextAccessHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = "Getting started\nRead the guide before you begin\n\uFFFC\nOpen the app"
    private val linkStart = content.indexOf("guide")
    private val textView = TextView(activity).apply {
        setText(SpannableString(content).apply {
            // 0 to 15 covers "Getting started", the whole first line.
            setSpan(HeadingSpan(1), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(LinkSpan("https://example.com/guide"), linkStart, linkStart + 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ImageAltSpan("Course map"), content.indexOf('\uFFFC'), content.indexOf('\uFFFC') + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The item is numbered 2 at depth 0, and its span runs to the end of the text.
            setSpan(OrderedListItemSpan(0, 2), content.indexOf("Open"), content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
    }
    private val helper = SpannedTextAccessHelper(textView)
    /**
     * The provider is taken before any layout, so every query made through it reflects the
     * helper's current items.
     */
    private val provider = helper.getAccessibilityNodeProvider(textView)!!

    private fun layOut() {
        activity.setContentView(textView)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * View.NO_ID asks for the host node; ids from 0 upward are items in text order.
     */
    private fun node(id: Int): AccessibilityNodeInfoCompat = provider.createAccessibilityNodeInfo(id)!!

    private fun items(): List<AccessibilityNodeInfoCompat> {
        val host = node(View.NO_ID)
        return (0 until host.childCount).map { node(it) }
    }

    @Test
    fun itemsFollowLinesAndSpansAndCarryTheirState() {
        ViewCompat.setAccessibilityDelegate(textView, helper)
        layOut()
        val items = items()

        // The link splits the second line into three items, and text outside any span becomes
        // plain runs.
        assertEquals(
            listOf("Getting started", "Read the", "guide", "before you begin", "Course map", "Open the app"),
            items.map { it.text.toString() },
        )
        assertTrue(items[0].isHeading)
        val link = items[2]
        assertTrue(link.isClickable && AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK in link.actionList)
        assertEquals("link", link.roleDescription)
        assertEquals("image", items[4].roleDescription)
        // The number 2 fills {n} in orderedItemTemplate, and rowIndex is the number minus one.
        assertEquals("item 2", items[5].roleDescription)
        assertEquals(1, items[5].collectionItemInfo.rowIndex)
        assertFalse(items[3].isHeading || items[3].isClickable)
        // A text run's bounds stop at its last word, short of the space before the link.
        val runBounds = Rect().also { items[1].getBoundsInParent(it) }
        val linkBounds = Rect().also { link.getBoundsInParent(it) }
        assertTrue(runBounds.right < linkBounds.left && runBounds.top == linkBounds.top)
    }

    @Test
    fun touchOnTheLinkFindsItAndClickOpensItsUrl() {
        // Padding moves the text away from the view's origin, so the hit test below must add it.
        textView.setPadding(40, 120, 0, 0)
        layOut()
        val layout = textView.layout
        val line = layout.getLineForOffset(linkStart + 2)
        // getVirtualViewAt is not public, so it is reached through reflection.
        val getVirtualViewAt = SpannedTextAccessHelper::class.java
            .getDeclaredMethod("getVirtualViewAt", Float::class.java, Float::class.java).apply { isAccessible = true }
        // A touch comes in view coordinates, which include the padding.
        val x = layout.getPrimaryHorizontal(linkStart + 2) + textView.paddingLeft
        // The y point is one pixel below the link line's top, in view coordinates.
        val id = getVirtualViewAt(helper, x, (layout.getLineTop(line) + textView.paddingTop + 1).toFloat()) as Int

        assertEquals("guide", items()[id].text.toString())
        assertTrue(provider.performAction(id, AccessibilityNodeInfoCompat.ACTION_CLICK, null))
        assertEquals("https://example.com/guide", shadowOf(activity).nextStartedActivity.dataString)
        // Item 0 is the heading, which has no click, so the action returns false.
        assertFalse(provider.performAction(0, AccessibilityNodeInfoCompat.ACTION_CLICK, null))
    }

    @Test
    fun newStringsRebuildTheItemsOnceLaidOut() {
        // The strings are set before layout, so the items can only be built once the layout
        // exists.
        helper.strings = AccessibilityStrings(orderedItemTemplate = "step {n}")
        layOut()
        // No host node was asked for: the items come from the rebuild that waited for the layout.
        assertEquals("Open the app", node(5).text.toString())
        assertEquals("step 2", node(5).roleDescription)

        // Once laid out, a new strings value changes the description on the next query.
        helper.strings = AccessibilityStrings(orderedItemTemplate = "Schritt {n}")
        assertEquals("Schritt 2", node(5).roleDescription)
    }
}
