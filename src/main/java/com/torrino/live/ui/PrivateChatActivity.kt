package com.torrino.live.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class PrivateChatActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing peer_id becomes 0; name falls back to a generic label, avatar to empty.
        val peerId = intent.getIntExtra("peer_id", 0)
        val name = intent.getStringExtra("name") ?: "好友"
        val avatar = intent.getStringExtra("avatar") ?: ""
        setContent { U8Theme { PrivateChatScreen(peerId, name, avatar) { finish() } } }
    }
}
