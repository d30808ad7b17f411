/*
 * Returns null for every room and ignores its argument.
 */
package com.torrino.live.ui

import com.torrino.live.data.LiveRoom

internal object LiveListNullKey : Function1<LiveRoom, Any?> {
    override fun invoke(room: LiveRoom): Any? {
        return null
    }
}
