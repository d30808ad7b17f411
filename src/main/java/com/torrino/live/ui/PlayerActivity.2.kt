package com.torrino.live.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 小圆角文字标签 */
@Composable
private fun Badge(text: String, bg: Color, fg: Color) {
    // The first padding is outside the clip, so it spaces badges apart without being tinted.
    Box(
        Modifier
            .padding(end = 4.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(bg)
            .padding(horizontal = 3.dp, vertical = 1.dp)
    ) {
        Text(text, fontSize = 8.sp, color = fg, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DanmakuLayer(balls: List<DanmakuBall>, onDone: (Int) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = constraints.maxWidth.toFloat()
        balls.forEach { ball ->
            key(ball.id) {
                // Because this sits inside key(ball.id), each ball keeps its own progress when the
                // list is reordered or shrinks.
                val progress = remember { Animatable(0f) }
                LaunchedEffect(ball.id) {
                    val dur = ball.durationMs.toInt()
                    val delayMs = ball.delayMs.toInt()
                    // 延迟错峰入场
                    if (delayMs > 0) delay(delayMs.toLong())
                    // 从 0 匀速到 1（按 progress 线性映射位移）
                    progress.animateTo(
                        1f,
                        tween(durationMillis = dur, easing = LinearEasing)
                    )
                    // Reached only when the animation finishes. If the ball leaves the list first,
                    // the effect is cancelled and onDone is not called.
                    onDone(ball.id)
                }
                // Horizontal motion runs in pixels, from the right edge to 1100 px left of zero.
                // With a width of 1080 px, translationX goes from 1080 to -1100. Each lane sits 26
                // dp below the last, with an 8 dp top margin, so lane 2 is 60 dp down.
                Text(
                    text = ball.text,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = TextStyle(shadow = Shadow(Color(0xCC000000), blurRadius = 5f)),
                    modifier = Modifier
                        .offset(y = (8 + ball.lane * 26).dp)
                        .graphicsLayer { translationX = widthPx - progress.value * (widthPx + 1100f) }
                )
            }
        }
    }
}
