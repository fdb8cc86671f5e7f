/*
 * Word bounds of a text run, used for item bounds that leave out the spaces around the run.
 */
package unnamed

object TextWordBounds {
    /** Where the first word of [start, end) starts; [start] when the run is all whitespace. */
    fun wordStartBefore(text: CharSequence, start: Int, end: Int): Int =
        (start until end).firstOrNull { !text[it].isWhitespace() } ?: start

    /** Where the last word of [start, end) ends; [end] when the run is all whitespace. */
    fun wordEndAfter(text: CharSequence, start: Int, end: Int): Int =
        (end - 1 downTo start).firstOrNull { !text[it].isWhitespace() }?.plus(1) ?: end
}
