package com.torrino.live.ui

import androidx.compose.runtime.MutableState

import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv

// 检查新版本

internal suspend fun checkUpdate(busy: MutableState<Boolean>, toast: MutableState<String>) {
    val r = Api.checkVersion(AppEnv.versionCode())
    // Only clears busy; setting it true is left to the caller.
    busy.value = false
    toast.value = when {
        r == null -> "检查失败，请检查网络"
        r.hasUpdate -> "发现新版本 v${r.latestName}，请到下载页更新"
        else -> "已是最新版本 v${AppEnv.versionName()}"
    }
}
