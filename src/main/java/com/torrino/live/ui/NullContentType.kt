/*
 * Content-type function that ignores its item and always returns null.
 */
package com.torrino.live.ui

private object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
