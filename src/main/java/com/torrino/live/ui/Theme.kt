/*
 * Supplies the app's Compose look: a Material3 light colour scheme built from Tokens values and
 * wrapped around whatever content is passed in, plus a brand mark for the top bar made of two
 * drawables side by side.
 */
package com.torrino.live.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.torrino.live.R

/** 全局主题：Material3 配色取自 Tokens。 */
@Composable
fun U8Theme(content: @Composable () -> Unit) {
    // Colour roles not named here keep lightColorScheme's defaults, and secondaryContainer is the
    // only role given a literal colour rather than a Tokens value.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Tokens.primary,
            secondary = Tokens.primaryLight,
            tertiary = Tokens.accent,
            background = Tokens.pageBg,
            surface = Tokens.cardBg,
            onBackground = Tokens.textMain,
            onSurface = Tokens.textMain,
            onSurfaceVariant = Tokens.textSub,
            outline = Tokens.divider,
            secondaryContainer = Color(0xFFEAF3FF),
        ),
        content = content,
    )
}

/** 顶栏品牌：图形标 + 文字标 */
@Composable
fun BrandLogo() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The mark gets a fixed square size, while the wordmark has only its height fixed, so its
        // width follows the drawable's own aspect ratio.
        Image(painterResource(R.drawable.u8_logo_mark), "U8", Modifier.size(26.dp))
        Spacer(Modifier.width(5.dp))
        Image(painterResource(R.drawable.u8_logo_word), "U8直播", Modifier.height(18.dp))
    }
}
