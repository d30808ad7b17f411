package com.torrino.live.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Slides, scales and fades the banner in, waits, fades it out and then calls the end callback.
@Composable
private fun GiftBanner(fx: GiftFx, onEnd: () -> Unit) {
    val anim = remember { Animatable(0f) }
    // Keyed on fx.id, so a new gift cancels this run and animates from the current value; the
    // cancelled gift never reaches onEnd.
    LaunchedEffect(fx.id) {
        anim.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
        // One full cycle lasts 300 + 1700 + 400 = 2400 ms.
        delay(1700)
        anim.animateTo(0f, tween(400))
        onEnd()
    }
    // Reading anim.value inside graphicsLayer redraws frames without recomposing. At t = 0 the
    // banner is 260 px left, invisible, at 85% scale; at t = 0.5 it is 130 px left, half opaque,
    // at 92.5%.
    Row(Modifier
        .padding(start = 10.dp)
        .graphicsLayer { val t = anim.value; translationX = (1f - t) * -260f; alpha = t; scaleX = 0.85f + 0.15f * t; scaleY = 0.85f + 0.15f * t }
        .clip(RoundedCornerShape(999.dp))
        .background(Brush.horizontalGradient(listOf(Color(0xFFFF9F1C), Color(0xFFFF3B30))))
        .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("🎁", fontSize = 17.sp)
        Spacer(Modifier.width(7.dp))
        Column {
            Text("${fx.from} 送出", color = Color(0xFFFFF3D6), fontSize = 9.5.sp)
            Text(fx.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
