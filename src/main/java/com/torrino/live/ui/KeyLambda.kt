package com.torrino.live.ui

import kotlin.jvm.internal.Lambda

// Maps a grid index to the key of the item at that index.
class KeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * Compose needs unique keys across items, and an index past the end throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
