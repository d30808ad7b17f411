/*
 * Renders one date chip in a lazy row from two shared states: it highlights itself when dayOffset
 * equals its day and shows how many items fall on that day. Tapping writes the chip's day into
 * dayOffset, so the selection and every chip's highlight recompose from that single state.
 */
package com.torrino.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrino.live.data.EventItem

/**
 * 日期 chip 列表项：day 为相对今天的偏移，显示当天的赛事场数。
 */
internal class DayChipItem(
    private val dayOffset: MutableState<Int>,
    private val items: MutableState<List<EventItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, day: Int) {
        val active = dayOffset.value == day
        // Scans the whole list on each recomposition, testing each item's matchTime with sameDay;
        // for example, three matching items give n = 3.
        val n = items.value.count { sameDay(it.matchTime, day) }
        // 点击后切换到该日期
        val onClick = remember(day) { { dayOffset.value = day } }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (active) Tokens.primary else Color.White)
                .clickable(onClick = onClick)
                .padding(horizontal = 13.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                dayChip(day), fontSize = 11.5.sp,
                color = if (active) Color.White else Tokens.textMain,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            )
            // Zero matches show a dash rather than "0 场".
            Text(
                if (n > 0) "$n 场" else "—", fontSize = 9.5.sp,
                color = if (active) Color(0xD9FFFFFF) else Tokens.textHint,
            )
        }
    }
}
