/*
 * Reads the item at index, then always returns null as the content type.
 */
package com.torrino.live.ui

private class IndexedNullContentType(
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
