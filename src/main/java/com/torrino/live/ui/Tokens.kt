package com.torrino.live.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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

    // camelCase names used by the screens (JVM getters renamed apart from the PascalCase ones)
    @get:JvmName("primaryAlias") val primary get() = Primary
    @get:JvmName("primaryLightAlias") val primaryLight get() = PrimaryLight
    @get:JvmName("accentAlias") val accent get() = Accent
    @get:JvmName("textMainAlias") val textMain get() = TextMain
    @get:JvmName("textSubAlias") val textSub get() = TextSub
    @get:JvmName("textHintAlias") val textHint get() = TextHint
    @get:JvmName("dividerAlias") val divider get() = Divider
    @get:JvmName("pageBgAlias") val pageBg get() = PageBg

    /** 页面标题 */
    val screenTitle = TextStyle(color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}
