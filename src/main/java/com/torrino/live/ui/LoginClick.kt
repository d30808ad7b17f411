package com.torrino.live.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument wrapper that passes its captured scope, states, callback and tick to loginAction in
 * this fixed order and returns its result.
 */
internal class LoginLambda7(
        val scope: CoroutineScope,
        val state1: MutableState<*>,
        val state2: MutableState<*>,
        val state3: MutableState<*>,
        val state4: MutableState<*>,
        val callback: () -> Unit,
        val tick: MutableIntState,
        val state5: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return loginAction(
                scope,
                state1,
                state2,
                state3,
                state4,
                callback,
                tick,
                state5
        )
    }
}
