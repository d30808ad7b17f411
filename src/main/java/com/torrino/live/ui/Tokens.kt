package com.torrino.live.ui

import androidx.compose.ui.graphics.Color

/** 设计令牌：全局使用的颜色。 */
object Tokens {
    /**
     * Each value is ARGB with alpha 0xFF, so every token is fully opaque. CardBg equals
     * Color.White.
     */
    val Primary        = Color(0xFF0B93F6)
    val PrimaryDeep    = Color(0xFF1A70FE)
    val PrimaryLight   = Color(0xFF2B7FFF)
    val Accent         = Color(0xFFFF2D55)
    val Gold           = Color(0xFFFFC400)
    val TextMain       = Color(0xFF16181D)
    val TextSub        = Color(0xFF5A6472)
    val TextHint       = Color(0xFF9AA3B2)
    val Divider        = Color(0xFFDDE3EE)
    val PageBg         = Color(0xFFF5F7FB)
    val CardBg         = Color.White
    val LiveGreen      = Color(0xFF6CA030)
}
