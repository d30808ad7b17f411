package com.torrino.live.ui

import androidx.compose.runtime.MutableState

import com.torrino.live.core.Api

// 签到

internal suspend fun signIn(busy: MutableState<Boolean>, toast: MutableState<String>) {
    busy.value = true
    val (ok, msg) = Api.signin()
    busy.value = false
    // A failed sign-in with a blank message is shown as already signed in today.
    toast.value = if (ok) "签到成功" else msg.ifBlank { "今天已签到" }
}
