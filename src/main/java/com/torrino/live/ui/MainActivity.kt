/*
 * Sets the activity content to MainScreen inside U8Theme. MainScreen keeps the selected tab index,
 * draws the bottom bar from TABS and shows the screen for that index. Screens change tabs only
 * through callbacks that write this index.
 */
package com.torrino.live.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The order here sets each tab's index, which must match the when branches in MainScreen.
 */
private val TABS = listOf("首页" to Icons.Filled.Home, "直播" to Icons.Filled.PlayCircle,
    "赛程" to Icons.Filled.DateRange, "聊天" to Icons.AutoMirrored.Filled.Chat, "我的" to Icons.Filled.Person)

/** 启动页：底部五个 tab。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { U8Theme { MainScreen() } }
    }
}

@Composable
private fun MainScreen() {
    // rememberSaveable keeps the selected tab through configuration changes such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(bottomBar = {
        NavigationBar(containerColor = Color.White) {
            // Each pair is destructured into its label and icon; a tap stores that item's index.
            TABS.forEachIndexed { i, (label, icon) ->
                NavigationBarItem(selected = tab == i, onClick = { tab = i },
                    icon = { Icon(icon, null) }, label = { Text(label) })
            }
        }
    }) { pad ->
        Box(Modifier.padding(pad)) {
            // Index 4, and any other value, falls through to MeScreen.
            when (tab) {
                // The home screen's "全部赛程" link switches to index 2, the schedule tab.
                0 -> HomeScreen(onGoSchedule = { tab = 2 })
                1 -> LiveListScreen()
                2 -> ScheduleScreen()
                3 -> ChatScreen()
                else -> MeScreen()
            }
        }
    }
}
