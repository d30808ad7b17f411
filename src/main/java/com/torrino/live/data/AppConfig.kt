package com.torrino.live.data

import kotlinx.serialization.Serializable

// 后端 API 数据结构
@Serializable
data class AppConfig(
    val app_name: String = "UU直播",
    val domains: List<String> = emptyList(),     // 可用域名池
    val ws_path: String = "/wss",                // WebSocket 路径
    val notice: String = "",
    val min_version: Int = 1,                    // 最低版本
    val features: Features = Features(),
)
