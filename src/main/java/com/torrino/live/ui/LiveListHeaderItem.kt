/*
 * Draws the list header row: an accent bar, a bold title built from the current category, and a
 * small refresh label pushed to the far end. The row shares two states with its caller: it only
 * reads cat and only writes tick, adding one to it on each tap.
 */
package com.torrino.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LiveListHeaderItem(
        private val cat: MutableState<String>,
        private val tick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(3.dp).height(13.dp).clip(RoundedCornerShape(2.dp)).background(Tokens.primary))
            Spacer(Modifier.width(6.dp))
            // Reading cat.value here makes the title recompose whenever the category state
            // changes.
            Text(
                    text = if (cat.value == "全部") "全部直播间" else "${cat.value}直播间",
                    color = Tokens.textMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes all leftover width, so the refresh label sits at the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Because clickable comes before padding, the 4dp padding is part of the tap area;
            // each tap adds one to tick, so 3 becomes 4.
            Text(
                    text = "刷新",
                    color = Tokens.textHint,
                    fontSize = 11.sp,
                    modifier =
                            Modifier.clickable { tick.intValue = tick.intValue + 1 }
                                    .padding(4.dp),
            )
        }
    }
}
