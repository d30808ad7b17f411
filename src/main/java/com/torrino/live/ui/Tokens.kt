package com.torrino.live.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 设计令牌：全局使用的颜色。 */
object Tokens {
    /**
     * Each value is ARGB with alpha 0xFF, so every token is fully opaque. cardBg equals
     * Color.White.
     */
    val primary        = Color(0xFF0B93F6)
    val primaryDeep    = Color(0xFF1A70FE)
    val primaryLight   = Color(0xFF2B7FFF)
    val accent         = Color(0xFFFF2D55)
    val gold           = Color(0xFFFFC400)
    val textMain       = Color(0xFF16181D)
    val textSub        = Color(0xFF5A6472)
    val textHint       = Color(0xFF9AA3B2)
    val divider        = Color(0xFFDDE3EE)
    val pageBg         = Color(0xFFF5F7FB)
    val cardBg         = Color.White
    val liveGreen      = Color(0xFF6CA030)

    /** 页面标题 */
    val screenTitle = TextStyle(color = textMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
