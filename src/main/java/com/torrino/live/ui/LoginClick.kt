package com.torrino.live.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument wrapper that passes its captured scope, states, callback and tab to loginAction in
 * this fixed order and returns its result.
 */
internal class LoginClick(
        val scope: CoroutineScope,
        val phoneState: MutableState<String>,
        val errState: MutableState<String>,
        val agreedState: MutableState<Boolean>,
        val busyState: MutableState<Boolean>,
        val onSuccess: () -> Unit,
        val tab: MutableIntState,
        val pwdState: MutableState<String>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return loginAction(
                scope,
                phoneState,
                errState,
                agreedState,
                busyState,
                onSuccess,
                tab,
                pwdState
        )
    }
}
