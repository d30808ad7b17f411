package com.torrino.live.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torrino.live.data.Gift
import com.torrino.live.data.RankItem
import com.torrino.live.data.StreamInfo
import kotlinx.coroutines.CoroutineScope

// Setters and getters backing the player screen's delegated state.
private fun PlayerScreen_lambda_14(codec: MutableState<String?>, c: String?) { codec.value = c }

private fun PlayerScreen_lambda_20(emoticons: MutableState<String>, v: String) { emoticons.value = v }

private fun PlayerScreen_lambda_2(freeJson: MutableState<String?>, v: String?) { freeJson.value = v }

private fun PlayerScreen_lambda_59(idx: MutableState<String>, v: String) { idx.value = v }

private fun PlayerScreen_lambda_41(info: MutableState<String?>, txt: String?) { info.value = txt }

private fun PlayerScreen_lambda_38(ranks: MutableState<List<RankItem>>, r: List<RankItem>) { ranks.value = r }

private fun PlayerScreen_lambda_35(gifts: MutableState<List<Gift>>, g: List<Gift>) { gifts.value = g }

internal fun PlayerScreen_lambda_23(eyes: MutableState<String?>, txt: String?) { eyes.value = txt }

internal fun PlayerScreen_lambda_63(gifts: MutableState<GiftFx>, g: GiftFx) { gifts.value = g }

/**
 * Reading the value during composition makes the caller recompose when it changes.
 */
internal fun PlayerScreen_lambda_76(liveState: androidx.compose.runtime.State<StreamInfo>): StreamInfo = liveState.value

// Content of the private-message list: a header item followed by one row per message.
private fun LazyListScope.PmPane_lambda_215_lambda_208_lambda_207(own: List<PmMsg>, currentRoom: String) {
    // The header is always emitted, so the notice shows even when there are no messages.
    item {
        NoticeCard(currentRoom)
    }
    // One row per message in list order; an empty list leaves only the header.
    items(own.size) { i ->
        PmMsgRow(own[i])
        // The divider follows every row, including the last one.
        AcDivider()
    }
}

/**
 * Passes its arguments through unchanged and in the same order.
 */
fun r8LambdaForward(context: Context, scope: CoroutineScope, rtcConnected: State<Boolean>, errRelayMs: MutableState<Long?>, errPingMs: MutableState<Long?>): Unit = PlayerScreen_lambda_185_lambda_118_lambda_116_lambda_115(context, scope, rtcConnected, errRelayMs, errPingMs)
