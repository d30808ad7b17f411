/*
 * Maps an index to a key by applying key to the item at that index.
 */
package com.torrino.live.ui

private class ItemKeyFunction(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
