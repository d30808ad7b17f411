/*
 * Opens an OkHttp WebSocket inside a callbackFlow. The listener decodes each text frame and pushes
 * it into the flow's channel. The open socket is kept in a shared field, so send can write frames
 * from outside the flow until awaitClose closes the connection.
 */
package com.torrino.live.core

import android.net.Uri
import com.torrino.live.data.AppConfig
import com.torrino.live.data.ChatMsg
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 直播间聊天 WebSocket（AppConfig.ws_path，凭 ws_token 入房）。
 * 同一时间只有一条连接：connect 的 Flow 被收集期间保持连接，收集结束（页面离开）即关闭。
 */
object Ws {
    /**
     * Volatile because connect's coroutine writes it and send may read it from another thread; it
     * holds the newest connection.
     */
    @Volatile private var socket: WebSocket? = null

    /** 连接并逐条发出收到的 ChatMsg；无法解析的帧跳过，连接失败时 Flow 结束。 */
    fun connect(token: String): Flow<ChatMsg> = callbackFlow {
        // The token is URI-encoded so reserved characters in it cannot break the query string.
        val url = "wss://${AppEnv.currentDomain}${AppConfig().ws_path}?token=${Uri.encode(token)}"
        val ws = Net.client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // trySend does not suspend, so a frame is dropped if the channel cannot take
                    // it; localTs records the arrival time on the device.
                    trySend(Api.json.decodeFromString(ChatMsg.serializer(), text).copy(localTs = System.currentTimeMillis()))
                } catch (_: Exception) {}
            }

            // Closing the channel ends the flow, so the collector simply stops receiving.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { channel.close() }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { channel.close() }
        })
        // A second connect overwrites this field, so send always targets the most recent socket.
        socket = ws
        awaitClose {
            ws.close(1000, null)
            // The field is cleared only if it still points at this socket, so closing an older
            // flow cannot detach a newer connection.
            if (socket === ws) socket = null
        }
    }

    /** 发一帧 JSON 文本；未连接时返回 false。 */
    fun send(text: String): Boolean = socket?.send(text) ?: false
}
