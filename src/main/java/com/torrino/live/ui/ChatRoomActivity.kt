package com.torrino.live.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ChatRoomActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getIntExtra("room_id", 0)
        val name = intent.getStringExtra("name") ?: "聊天"
        val members = intent.getIntExtra("members", 0)
        // The lambda finishes the activity when the chat screen asks to close.
        setContent { U8Theme { ChatRoomScreen(roomId, name, members) { finish() } } }
    }
}
