package com.torrino.live.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

// 跨 Compose 与 Activity 共享：当前播放器实例 / 是否处于画中画小窗
object PlayerPip {
    /**
     * Null when no player exists; Volatile makes writes visible across threads.
     */
    @Volatile var exo: ExoPlayer? = null
    var inPip by mutableStateOf(false)
}
