/*
 * The spans that SpannedTextAccessHelper reads from a TextView's text: headings and their nesting
 * level, links, image alt text and list items, each holding only what the helper needs.
 */
package unnamed

import android.text.style.URLSpan

/** Marks a heading; a level of 1 or more makes it a heading item. */
class HeadingSpan(val level: Int)

/** The nesting level of the text under a heading, read for the level description. */
class HeadingLevelSpan(val level: Int)

/** A link item; a click opens [url] as a URLSpan does. */
class LinkSpan(url: String) : URLSpan(url)

/** An image in the text, read out as its alt text. */
class ImageAltSpan(val altText: String)

/** An unordered list item; depth 0 is the top level. */
open class ListItemSpan(val depth: Int)

/** An ordered list item with its number. */
class OrderedListItemSpan(depth: Int, val number: Int) : ListItemSpan(depth)
