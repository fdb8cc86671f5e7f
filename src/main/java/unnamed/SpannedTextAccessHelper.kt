/*
 * Turns the Spanned text of a TextView into virtual accessibility nodes so that a screen reader
 * can step through lines, plain text runs and heading, link and image spans as separate items.
 * buildItems walks the visible text line by line and stores the result in a list whose ids equal
 * their indices. Touch lookup, node population and link clicks all read that list. ensureItems
 * rebuilds the list when the dirty flag is set or the layout changes. scheduleRebuild either
 * rebuilds at once or waits for the next global layout if the TextView has no layout yet.
 */
package unnamed

import android.graphics.Rect
import android.os.Bundle
import android.text.Layout
import android.text.Spanned
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/**
 * Makes Spanned text screen-reader navigable at line and semantic-span level.
 *
 * Plain lines (no semantic spans) become one item per line.
 *
 * Each custom span (heading, link, image) gets its own item for that range.
 * Non-annotated text between spans becomes one item per run.
 */
internal class SpannedTextAccessHelper(private val textView: TextView) :
    ExploreByTouchHelper(textView) {

    // ── Data ────────────────────────────────────────────────────────────

    internal data class AccessibilityItem(
        val id: Int,
        val text: String,
        val start: Int,
        val end: Int,
        val visibleStart: Int = start,
        val visibleEnd: Int = end,
        val headingLevel: Int = 0,
        val linkUrl: String? = null,
        val listInfo: ListItemInfo? = null,
        val imageAltText: String? = null,
    ) {
        /**
         * Only a positive level counts, so the default of 0 marks a non-heading item.
         */
        val isHeading get() = headingLevel > 0
        val isLink get() = linkUrl != null
        val isList get() = listInfo != null
        val isImage get() = imageAltText != null
    }

    /** Metadata about a list item's bullet/number. Exposed as AccessibilityNodeInfo.CollectionItemInfo. */
    internal data class ListItemInfo(
        val isOrdered: Boolean,
        val itemNumber: Int,
        val depth: Int,
    )

    /**
     * Ids are assigned from 0 in build order, so items[id] is the item with that id.
     * onPerformActionForVirtualView and onPopulateNodeForVirtualView rely on this through
     * getOrNull.
     */
    private var items: List<AccessibilityItem> = emptyList()
    private var dirty = false
    /**
     * Holds the hashCode of the layout the items were last built from, so ensureItems can see that
     * a different layout object is in place.
     */
    private var layoutHash = 0
    /**
     * Non-null only while a one-shot listener is registered, which stops a second one from being
     * added.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Assigning an equal value does nothing; any change marks the items dirty and rebuilds them.
     */
    var strings: AccessibilityStrings = AccessibilityStrings()
        set(value) { if (field != value) { field = value; scheduleRebuild() } }

    // ── Lifecycle ───────────────────────────────────────────────────────

    fun detachLayoutListener() {
        removeLayoutListener()
    }

    private fun scheduleRebuild() {
        // The flag is set first so that a deferred rebuild in the layout listener still knows it
        // has work to do.
        dirty = true
        if (textView.layout != null) {
            ensureItems()
            invalidateRoot()
        } else {
            addLayoutListener()
        }
    }

    private fun addLayoutListener() {
        // Registering on a dead observer would fail, and a listener that is already waiting covers
        // this request too.
        if (layoutListener != null || !textView.viewTreeObserver.isAlive) return
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // Removed on its first callback, so it runs once per scheduled rebuild.
            removeLayoutListener()
            if (dirty) {
                ensureItems()
                invalidateRoot()
            }
        }.also { textView.viewTreeObserver.addOnGlobalLayoutListener(it) }
    }

    private fun removeLayoutListener() {
        val listener = layoutListener ?: return
        // The field is cleared even when the observer is no longer alive, so a later
        // addLayoutListener can register again.
        layoutListener = null
        if (textView.viewTreeObserver.isAlive) {
            textView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    /** Rebuilds the items when marked dirty or when the layout instance changed. */
    private fun ensureItems() {
        val layout = textView.layout ?: return
        // Skips the rebuild only when nothing is dirty and the layout hash is unchanged, so every
        // caller may call this freely.
        if (!dirty && layoutHash == layout.hashCode()) return
        items = buildItems()
        dirty = false
        layoutHash = layout.hashCode()
        // Runs after every rebuild, so the host's importance always follows the newest item list.
        updateHostImportance()
    }

    private fun updateHostImportance() {
        val empty = items.isEmpty()
        ViewCompat.setScreenReaderFocusable(textView, empty)
        // With no items the host falls back to AUTO; otherwise it is forced to YES so its virtual
        // children are reached.
        textView.importantForAccessibility =
            if (empty) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    // ── Item building ───────────────────────────────────────────────────

    /**
     * Collect all custom span boundaries, sorted by start offset.
     * These define where each custom item should start AND where the next
     * text run can resume.
     */
    private fun collectSpanRanges(spanned: Spanned): List<SpanRange> {
        // sortedBy is stable, so spans with equal starts keep the order heading, link, image.
        // Example: heading [0,10) and link [0,5) on one line; the heading is taken and the link is
        // skipped because 0 is less than the run start of 10.
        return buildList {
            // Headings
            spanned.getSpans(0, spanned.length, HeadingSpan::class.java).forEach {
                add(SpanRange(spanned.getSpanStart(it), spanned.getSpanEnd(it), headingLevel = it.level))
            }
            // Links
            spanned.getSpans(0, spanned.length, LinkSpan::class.java).forEach {
                add(SpanRange(spanned.getSpanStart(it), spanned.getSpanEnd(it), linkUrl = it.url))
            }
            // Images
            spanned.getSpans(0, spanned.length, ImageAltSpan::class.java).forEach {
                add(SpanRange(spanned.getSpanStart(it), spanned.getSpanEnd(it), imageAltText = it.altText))
            }
            // Sort by start offset — the run walk relies on it
        }.sortedBy { it.start }
    }

    private data class SpanRange(
        val start: Int,
        val end: Int,
        val headingLevel: Int = 0,
        val linkUrl: String? = null,
        val imageAltText: String? = null,
    )

    private fun getItemDescription(item: AccessibilityItem): String? {
        val spanned = textView.text as? Spanned ?: return null
        if (spanned.isEmpty()) return null
        /**
         * Clamps the start into [0, length-1], so the one-character query below always reads a
         * real character.
         */
        val safeStart = item.start.coerceIn(0, spanned.length - 1).coerceAtLeast(0)
        if (safeStart >= spanned.length) return null
        val headingSpans = spanned.getSpans(safeStart, safeStart + 1, HeadingLevelSpan::class.java)
        if (headingSpans.isEmpty()) return null
        /**
         * Several level spans may cover the character; the highest level decides. Any level of 1
         * or more gives the nested text, anything lower gives the top-level text.
         */
        val level = headingSpans.maxOf { it.level }
        return if (level >= 1) strings.nestedLevelDescription else strings.topLevelDescription
    }

    private fun joinDescription(base: String, description: String?): String {
        // Example: base "image" and description "x" give "image, x"; a null description leaves
        // "image".
        return if (description != null) "$base, $description" else base
    }

    /**
     * Create an item for a custom span range (link, image, heading),
     * using the range's start/end directly.
     */
    private fun createSpanItem(
        nextId: Int,
        text: String,
        range: SpanRange,
        spanned: Spanned,
    ): AccessibilityItem {
        // Span items use the raw span range as both their hit range and their visible range.
        return AccessibilityItem(
            id = nextId,
            text = text,
            start = range.start,
            end = range.end,
            visibleStart = range.start,
            visibleEnd = range.end,
            headingLevel = range.headingLevel,
            linkUrl = range.linkUrl,
            // listInfo for any non-heading, non-image item with ListItemSpan
            listInfo = if (range.headingLevel > 0 || range.imageAltText != null) null
                       else findListInfo(spanned, range.start, range.linkUrl == null),
            imageAltText = range.imageAltText,
        )
    }

    /**
     * Create an item for a non-annotated text run.
     */
    private fun createWordItem(
        nextId: Int,
        text: String,
        start: Int,
        end: Int,
        plain: String,
        spanned: Spanned,
    ): AccessibilityItem {
        // start and end stay the raw run offsets used for hit testing. The visible range used for
        // bounds comes from TextWordBounds over the whole plain string.
        val visStart = TextWordBounds.wordStartBefore(plain, start, end)
        val visEnd = TextWordBounds.wordEndAfter(plain, start, end)
        // Always check for ListItemSpan on these items — any text
        // within or following a list marker belongs to the list.
        val listInfo = findListInfo(spanned, start, true)
        return AccessibilityItem(
            id = nextId,
            text = text,
            start = start,
            end = end,
            visibleStart = visStart,
            visibleEnd = visEnd,
            listInfo = listInfo,
        )
    }

    /** Find the deepest ListItemSpan covering the given text offset.
     *  @param includeGap If true, only matches when the offset lies at most one
     *    character past the span's first non-whitespace character (within its
     *    first 10 characters). If false, any overlap matches. */
    private fun findListInfo(spanned: Spanned, start: Int, includeGap: Boolean): ListItemInfo? {
        var found: ListItemSpan? = null
        // Keeps the span with the greatest depth; on equal depth the first one returned wins.
        for (span in spanned.getSpans(start, start + 1, ListItemSpan::class.java)) {
            if (found == null || span.depth > found.depth) found = span
        }
        if (found == null) return null
        // Only match when the offset is right at the list marker,
        // not anywhere later inside the list item.
        if (includeGap) {
            val spanStart = spanned.getSpanStart(found)
            val markerWidth = 10
            // Example: span starts at 20 and its text is "  - x", so the first non-whitespace is
            // at 22 and offsets up to 23 match. If the first 10 characters are all whitespace,
            // contentStart stays at 20 and only offsets up to 21 match.
            val seenEnd = (spanStart + markerWidth).coerceAtMost(spanned.length)
            var contentStart = spanStart
            for (i in spanStart until seenEnd) {
                if (!spanned[i].isWhitespace()) { contentStart = i; break }
            }
            if (start > contentStart + 1) return null
        }
        val ordered = found is OrderedListItemSpan
        // Unordered items report number 0.
        val number = if (found is OrderedListItemSpan) found.number else 0
        return ListItemInfo(ordered, number, found.depth)
    }

    // ── Touch ───────────────────────────────────────────────────────────

    override fun getVirtualViewAt(x: Float, y: Float): Int {
        ensureItems()
        // A touch with no items lands on the TextView itself.
        if (items.isEmpty()) return HOST_ID
        val charOffset = getOffsetAt(x, y)

        val overlapping = items.filter { charOffset in it.start until it.end }
        // When several items cover the offset the lowest priority value wins, so links come before
        // images, headings, lists and plain runs.
        overlapping.minByOrNull { it.typePriority() }?.let { return it.id }

        // Otherwise the nearest item by character distance is chosen; with equal distances
        // minByOrNull keeps the earliest item.
        items.minByOrNull { distanceToItem(it, charOffset) }?.let { return it.id }
        return HOST_ID
    }

    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
        ensureItems()
        // Calls ensureItems first, so the ids reported here match the current list.
        items.forEach { virtualViewIds.add(it.id) }
    }

    override fun onPerformActionForVirtualView(
        virtualViewId: Int,
        action: Int,
        arguments: Bundle?,
    ): Boolean {
        // Looks the id up as a list index; an id outside the list is not handled.
        val item = items.getOrNull(virtualViewId) ?: return false
        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK && item.isLink) {
            val spanned = textView.text as? Spanned ?: return false
            // Only the first LinkSpan in the item's range is clicked; with none the action reports
            // false.
            val spans = spanned.getSpans(item.start, item.end, LinkSpan::class.java)
            return spans.firstOrNull()?.let { it.onClick(textView); true } ?: false
        }
        return false
    }

    // ── Node population ─────────────────────────────────────────────────

    override fun onPopulateNodeForHost(host: AccessibilityNodeInfoCompat) {
        super.onPopulateNodeForHost(host)
        ensureItems()
        // With no items the host keeps the node that super produced and none of the calls below
        // run.
        if (items.isEmpty()) return

        host.setScreenReaderFocusable(false)
        host.setFocusable(false)
        host.setText(null)
        host.setContentDescription(null)
    }

    override fun onPopulateNodeForVirtualView(
        virtualViewId: Int,
        node: AccessibilityNodeInfoCompat,
    ) {
        val item = items.getOrNull(virtualViewId)

        // An id with no item still receives placeholder values before returning.
        if (item == null) {
            node.setContentDescription("")
            node.setBoundsInParent(Rect())
            return
        }

        node.setText(item.text)
        node.setContentDescription(item.text)
        node.setFocusable(true)
        node.setScreenReaderFocusable(true)
        node.setBoundsInParent(getItemBounds(item))

        // Runs after the common fields so that the per-type state below is set on top of them.
        populateItemState(node, item)
    }

    private fun populateItemState(
        node: AccessibilityNodeInfoCompat,
        item: AccessibilityItem,
    ) {
        // Collection info for exposed list items
        item.listInfo?.let { li ->
            node.setCollectionItemInfo(AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(
                (li.itemNumber - 1).coerceAtLeast(0), 1, 0, 1, false, false))
        }

        // Computed once and appended to whichever label the item type produces.
        val desc = getItemDescription(item)

        // Branch order matters: a heading that is also a link gets only heading state. A link in a
        // list gets link state with the list text folded into its label.
        when {
            item.isHeading -> {
                node.setHeading(true)
                desc?.let { node.setRoleDescription(it) }
            }
            item.isImage -> {
                // Image items are always described with the fixed word "image", plus the
                // heading-level text if there is one.
                node.setRoleDescription(joinDescription("image", desc))
            }
            item.isLink -> {
                node.setClickable(true)
                node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK)
                // For link items, include list context if the link is a list item
                val listInfo = item.listInfo
                val label = if (listInfo != null) {
                    "link, ${listItemText(listInfo)}"
                } else {
                    "link"
                }
                // Example: link in ordered item 2 with a template of "item {n}" and no level
                // description gives "link, item 2".
                node.setRoleDescription(joinDescription(label, desc))
            }
            item.isList -> {
                // The non-null assertion is safe here because isList is true only when listInfo is
                // non-null.
                val info = item.listInfo!!
                node.setRoleDescription(joinDescription(listItemText(info), desc))
            }
            else -> {
                desc?.let { node.setRoleDescription(it) }
            }
        }
    }

    private fun listItemText(info: ListItemInfo): String {
        val nested = info.depth > 0
        return if (info.isOrdered) {
            val tmpl = if (nested) strings.nestedOrderedItemTemplate else strings.orderedItemTemplate
            // Every "{n}" in the template becomes the item number.
            tmpl.replace("{n}", info.itemNumber.toString())
        } else {
            if (nested) strings.nestedUnorderedItem else strings.unorderedItem
        }
    }

    // ── Bounds ──────────────────────────────────────────────────────────

    private fun getItemBounds(item: AccessibilityItem): Rect {
        val layout = textView.layout ?: return Rect()
        // Guard: no lines yet (layout not populated)
        if (layout.lineCount == 0) return Rect()
        // Bounds are clamped to the last rendered line, so items behind an ellipsis or past
        // maxLines shrink to the visible end.
        val lastLine = lastVisibleLine(layout)
        val effEnd = visibleLineEnd(layout, lastLine)
        val safeStart = item.visibleStart.coerceIn(0, effEnd)
        val safeEnd = item.visibleEnd.coerceIn(safeStart, effEnd)
        val lineFirst = layout.getLineForOffset(safeStart)
        val lineLast = layout.getLineForOffset(maxOf(safeStart, safeEnd - 1))

        return if (lineFirst == lineLast) {
            singleLineBounds(safeStart, safeEnd, lineFirst)
        } else {
            multiLineBounds(safeStart, lineFirst, lineLast)
        }
    }

    private fun lastVisibleLine(layout: Layout): Int {
        // A maxLines value below 1 counts as 1. Example: 5 laid-out lines and maxLines 3 give last
        // line index 2.
        val max = textView.maxLines.coerceAtLeast(1)
        return (layout.lineCount.coerceAtMost(max) - 1)
            .coerceIn(0, layout.lineCount - 1)
    }

    private fun visibleLineEnd(layout: Layout, lastLine: Int): Int {
        val lineEnd = layout.getLineEnd(lastLine)
        val ellipsisCount = layout.getEllipsisCount(lastLine)
        if (ellipsisCount != 0) {
            val ellipsisStart = layout.getLineStart(lastLine) + layout.getEllipsisStart(lastLine)
            // Cuts the end back only when the ellipsis runs to the line's end. Example: a line
            // covering [40,60) with ellipsis start 12 and count 8 gives 52 + 8 = 60, so 52 is
            // returned.
            if (ellipsisStart + ellipsisCount >= lineEnd) return ellipsisStart
        }
        return lineEnd
    }

    /** Clamp [offset] to the end of the last visible (non-ellipsized) text. */
    private fun clampToVisible(offset: Int): Int {
        val layout = textView.layout ?: return offset
        if (layout.lineCount == 0) return offset
        val lastLine = lastVisibleLine(layout)
        val effEnd = visibleLineEnd(layout, lastLine)
        // Used by buildItems to cut the text walk at the last visible character.
        return offset.coerceAtMost(effEnd.coerceAtLeast(0))
    }

    private fun singleLineBounds(start: Int, end: Int, line: Int): Rect {
        val layout = textView.layout
        val left = layout.getPrimaryHorizontal(start).toInt() + textView.paddingLeft
        var right = layout.getPrimaryHorizontal(end).toInt() + textView.paddingLeft
        // An empty range, or one whose end sits left of its start, is widened to the line's right
        // edge so the box is never empty.
        if (right <= left) right = layout.getLineRight(line).toInt() + textView.paddingLeft
        return Rect(left, layout.getLineTop(line) + textView.paddingTop,
                    right, layout.getLineBottom(line) + textView.paddingTop)
    }

    private fun multiLineBounds(start: Int, firstLine: Int, lastLine: Int): Rect {
        val layout = textView.layout
        val left = layout.getPrimaryHorizontal(start).toInt() + textView.paddingLeft
        var right = layout.getLineRight(firstLine).toInt() + textView.paddingLeft
        var effLeft = left
        // The box is the union of all covered lines; it starts at the start offset's x and is
        // widened by each later line's left and right edges.
        for (l in (firstLine + 1)..lastLine) {
            effLeft = minOf(effLeft, layout.getLineLeft(l).toInt() + textView.paddingLeft)
            right = maxOf(right, layout.getLineRight(l).toInt() + textView.paddingLeft)
        }
        return Rect(minOf(left, effLeft), layout.getLineTop(firstLine) + textView.paddingTop,
                    right, layout.getLineBottom(lastLine) + textView.paddingTop)
    }

    // ── Hit testing ─────────────────────────────────────────────────────

    private fun getOffsetAt(x: Float, y: Float): Int {
        val layout = textView.layout ?: return 0
        // Touches come in view coordinates, and the layout starts after the padding.
        val rawLine = layout.getLineForVertical(y.toInt() - textView.paddingTop)
        // Clamped so that a y above or below the text still maps to the first or last line.
        val line = rawLine.coerceIn(0, layout.lineCount - 1)
        return layout.getOffsetForHorizontal(line, x - textView.paddingLeft)
    }

    private fun distanceToItem(item: AccessibilityItem, offset: Int): Int {
        return when {
            offset < item.start -> item.start - offset
            // End is exclusive, so an offset equal to end is 1 away. Example: item [10,20) gives
            // offset 7 → 3, 20 → 1, 25 → 6.
            offset >= item.end -> offset - item.end + 1
            else -> 0
        }
    }

    private fun AccessibilityItem.typePriority(): Int {
        return when {
            isLink -> 0
            isImage -> 1
            isHeading -> 2
            isList -> 3
            else -> 4
        }
    }

    // ── Item building ───────────────────────────────────────────────────

    /**
     * Build accessibility items from text, handling newlines and custom spans.
     *
     * Strategy (same for headings and body):
     * 1. Collect custom span boundaries (headings, links, images) + sort by start offset
     * 2. Walk through text offsets
     * 3. At each custom span range: create a [AccessibilityItem] for exactly that range
     * 4. At non-annotated gaps: create one [AccessibilityItem] per gap
     * 5. Newlines (\n) always force line boundaries — no item spans a newline
     * 6. Empty lines are skipped (not added as separate items)
     */
    private fun buildItems(): List<AccessibilityItem> {
        val spanned = textView.text as? Spanned ?: return emptyList()
        if (spanned.isEmpty()) return emptyList()
        // Offsets into plain match the offsets of the spans, so both are used side by side.
        val plain = spanned.toString()

        // Clip to last rendered line — content fully behind an ellipsis is excluded
        val effectiveLen = clampToVisible(plain.length)

        val items = mutableListOf<AccessibilityItem>()
        var nextId = 0

        val spanRanges = collectSpanRanges(spanned)

        // Iterate line by line — newlines always force a break
        var lineStart = 0
        while (lineStart < effectiveLen) {
            // Find end of current line (newline or effectiveLen)
            val newlineIdx = plain.indexOf('\n', lineStart).let { if (it == -1) plain.length else it + 1 }
            val lineEnd = newlineIdx.coerceAtMost(effectiveLen)
            val lineText = plain.substring(lineStart, lineEnd)

            // Empty/whitespace-only lines produce no items
            if (lineText.trim().isEmpty()) {
                lineStart = lineEnd
                continue
            }

            // Find custom spans that overlap this line, each cut to the part on this line
            val lineRanges = spanRanges.filter { it.start < lineEnd && it.end > lineStart }
                .map { it.copy(start = it.start.coerceAtLeast(lineStart), end = it.end.coerceAtMost(lineEnd)) }

            if (lineRanges.isEmpty()) {
                // Plain line — one item for the whole line
                items.add(createWordItem(nextId++, lineText.trim(), lineStart, lineEnd, plain, spanned))
            } else {
                // Line contains custom spans — do the run-walk within this line only
                nextId = appendTextItems(items, spanned, plain, lineStart, lineEnd, lineRanges, nextId)
            }

            lineStart = lineEnd
        }

        // Fallback: no content items → entire text as one item
        if (items.isNotEmpty()) return items
        // Reached when every line was skipped or gave no item, such as lines of punctuation around
        // spans with empty text. The whole visible text then becomes one item, or none if it is
        // blank.
        val trimmed = plain.substring(0, effectiveLen).trim()
        return if (trimmed.isEmpty()) emptyList() else listOf(AccessibilityItem(id = 0, text = trimmed, start = 0, end = effectiveLen))
    }

    /**
     * Append text items for a single line, given pre-filtered span ranges.
     *
     * Text before the first span becomes one item. Each span becomes one item.
     * Text after the last span becomes one item. Never called for empty lines.
     */
    private fun appendTextItems(
        items: MutableList<AccessibilityItem>,
        spanned: Spanned,
        plain: String,
        lineStart: Int,
        lineEnd: Int,
        lineRanges: List<SpanRange>,
        startId: Int,
    ): Int {
        var nextId = startId
        var runStart = lineStart
        for (span in lineRanges) {
            // Ranges are sorted by start, so any range starting before the current run start
            // overlaps one already emitted.
            if (span.start < runStart) continue // skip spans overlapping the previous one

            // Gap [runStart, span.start) becomes one item if it has letters or digits
            if (runStart < span.start) {
                val gapText = plain.substring(runStart, span.start).trim()
                // Gaps of only punctuation or spaces are dropped, so separators like ", " between
                // links give no item.
                if (gapText.any { it.isLetterOrDigit() }) {
                    items.add(createWordItem(nextId++, gapText, runStart, span.start, plain, spanned))
                }
            }

            // Span item — for images, prefer alt text over replacement chars
            val spanText = span.imageAltText
                ?: spanned.subSequence(span.start, span.end).toString().trim()
            if (spanText.isNotEmpty()) {
                items.add(createSpanItem(nextId++, spanText, span, spanned))
            }

            runStart = span.end
        }

        // Trailing gap [runStart, lineEnd)
        if (runStart < lineEnd) {
            val trailingText = plain.substring(runStart, lineEnd).trim()
            if (trailingText.any { it.isLetterOrDigit() }) {
                items.add(createWordItem(nextId++, trailingText, runStart, lineEnd, plain, spanned))
            }
        }

        return nextId
    }

}
