package com.torrino.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrino.live.data.ChatMsg

@Composable
private fun NoticeCard(notice: String) {
    // Clip comes before background so the fill follows the rounded corners, and the border reuses
    // the same 9dp shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFFFFBE6))
            .border(1.dp, Color(0xFFFFE9A3), RoundedCornerShape(9.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🎉", fontSize = 12.sp)
            Spacer(Modifier.width(5.dp))
            Text("主播公告", color = Color(0xFFB07400), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        // Each non-blank line becomes its own trimmed Text and blank lines are dropped, so an
        // empty or whitespace-only notice shows only the header.
        notice.split("\n").forEach { line ->
            if (line.isNotBlank()) {
                Text(line.trim(), color = Color(0xFF7A5B00), fontSize = 11.sp, lineHeight = 17.sp)
            }
        }
    }
}

@Composable
private fun MsgRow(msg: ChatMsg) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Any type other than system or gift is drawn as an ordinary chat line.
        when (msg.type) {
            "system" -> Text(msg.msg, color = Color(0xFFB07400), fontSize = 11.sp, lineHeight = 16.sp)
            "gift" -> {
                Text("${msg.username} ", color = Color(0xFFFF8A00), fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                Text(msg.msg, color = Color(0xFFFF8A00), fontSize = 11.5.sp)
            }
            else -> {
                // The admin badge takes precedence over the level badge, and a level of zero or
                // below shows no badge.
                if (msg.admin == 1) Badge("房管", Color(0xFFFF9F1C), Color.White)
                else if (msg.level > 0) Badge("VIP${msg.level}", Color(0xFF8B5CF6), Color.White)
                Text("${msg.username} ", color = Color(0xFF2F6FD0), fontSize = 11.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The weight gives the message all width left after the badge and the single-line
                // name, so long text wraps here instead of squeezing the name.
                Text(msg.msg, color = Tokens.textMain, fontSize = 11.5.sp, lineHeight = 16.sp, modifier = Modifier.weight(1f))
            }
        }
    }
}
