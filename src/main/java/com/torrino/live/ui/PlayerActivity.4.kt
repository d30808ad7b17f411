package com.torrino.live.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrino.live.data.PmMsg

// Private message pane: header, message list, input field and send button.
@Composable
private fun PmPane(
    target: String,
    selfName: String,
    messages: List<PmMsg>,
    input: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Color(0xFFF2F4F7))) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 13.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank target falls back to the fixed anchor label.
            Text(
                "与${target.ifBlank { "主播" }}私聊",
                fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Tokens.textMain,
            )
            Spacer(Modifier.weight(1f))
            Text("仅本人与主播可见", fontSize = 9.5.sp, color = Tokens.textHint)
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))

        // weight(1f) gives the list all leftover height, which pins the header to the top and the
        // input row to the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) { pmPaneItems(messages, selfName, this) }

        // navigationBarsPadding comes before the inner padding, so the white background reaches
        // under the system navigation bar while the field and button stay above it.
        Row(
            Modifier.fillMaxWidth().background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An edit that would exceed the limit is dropped whole, so a long paste is ignored
            // rather than truncated, and the field keeps its previous text.
            TextField(
                value = input,
                // Input is capped at 300 characters
                onValueChange = { if (it.length <= 300) onInputChange(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("与主播私聊…", fontSize = 12.5.sp) },
                singleLine = true,
                shape = RoundedCornerShape(19.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Tokens.textMain, unfocusedTextColor = Tokens.textMain,
                    focusedContainerColor = Color(0xFFF4F6FA), unfocusedContainerColor = Color(0xFFF4F6FA),
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            Spacer(Modifier.width(7.dp))
            // Whitespace-only input counts as empty. The button greys out and clickable is
            // disabled, so onSend never fires for blank text.
            val send = input.trim().isNotEmpty()
            // A 999.dp radius rounds the button into a pill at any height.
            Box(
                Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (send) Tokens.primary else Color(0xFFE4E8EE))
                    .clickable(enabled = send, onClick = onSend)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) { Text("发送", color = if (send) Color.White else Color(0xFF9AA4B2),
                fontSize = 12.5.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
