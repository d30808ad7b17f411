package com.torrino.live.ui

import kotlin.jvm.internal.Lambda

// Default per-item lambda of the grid's items() call; always yields null.
object NullKeyLambda : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
