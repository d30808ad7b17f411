/*
 * Maps an index to a content type by applying contentType to that index's item.
 */
package com.torrino.live.ui

private class ItemContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
