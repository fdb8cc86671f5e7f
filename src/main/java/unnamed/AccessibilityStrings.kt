/*
 * The texts that SpannedTextAccessHelper gives the screen reader for heading levels and list
 * items. "{n}" in a template stands for the item number.
 */
package unnamed

data class AccessibilityStrings(
    val topLevelDescription: String = "top level",
    val nestedLevelDescription: String = "nested level",
    val orderedItemTemplate: String = "item {n}",
    val nestedOrderedItemTemplate: String = "nested item {n}",
    val unorderedItem: String = "bullet",
    val nestedUnorderedItem: String = "nested bullet",
)
