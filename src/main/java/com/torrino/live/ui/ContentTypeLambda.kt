package com.torrino.live.ui

import kotlin.jvm.internal.Lambda

// Maps a grid index to the content type of the item at that index.
class ContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Items with an equal content type can reuse each other's compositions, and null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
