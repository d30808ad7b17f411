/*
 * Maps an index to a key by calling key with that index and its item.
 */
package com.torrino.live.ui

private class IndexedKeyFunction(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
