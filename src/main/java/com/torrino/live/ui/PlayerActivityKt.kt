package com.torrino.live.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import com.torrino.live.core.Ws
import com.torrino.live.data.Gift
import com.torrino.live.data.PmMsg
import com.torrino.live.data.RankItem
import com.torrino.live.data.StreamInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These one-line helpers only read a MutableState; each is tied to the particular state the caller
 * passes in.
 */
internal fun playerScreenLambda16(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda7(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda13(state: MutableState<String>): String = state.value

private fun playerScreenLambda4(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda10(state: MutableState<Int>): Int = state.value

private fun playerScreenLambda28(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda31(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda1(state: MutableState<String>): String = state.value

private fun playerScreenLambda43(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda46(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda49(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda52(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda55(state: MutableState<Boolean>): Boolean = state.value

private fun playerScreenLambda58(state: MutableState<String>): String = state.value

private fun playerScreenLambda19(state: MutableState<String>): String = state.value

private fun playerScreenLambda22(state: MutableState<String>): String = state.value

private fun playerScreenLambda40(state: MutableState<String>): String = state.value

internal fun playerScreenLambda34(state: MutableState<List<Gift>>): List<Gift> = state.value

internal fun playerScreenLambda37(state: MutableState<List<RankItem>>): List<RankItem> = state.value

private fun playerScreenLambda62(state: MutableState<GiftFx>): GiftFx = state.value

private fun playerScreenLambda66(state: MutableState<Int>): Int = state.value

/**
 * These one-line helpers only write a MutableState. Writing a snapshot state value recomposes the
 * Compose code that reads it.
 */
private fun playerScreenLambda5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda11(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun playerScreenLambda8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun playerScreenLambda26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda47(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda50(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda53(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playerScreenLambda67(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun playerScreenLambda29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun playerScreenLambda25(state: MutableState<Boolean>): Boolean = state.value

/**
 * 应用沉浸式（隐藏状态栏 + 导航栏）。
 */
internal fun applyImmersive(activity: Activity?, enable: Boolean) {
    // A null activity makes this a no-op. Any exception from the insets controller is swallowed,
    // so the bars may stay as they were.
    val window = activity?.window ?: return
    try {
        if (enable) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, window.decorView).also { ctrl ->
                ctrl.hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars come back only briefly on an edge swipe and hide again, so playback
                // stays full screen.
                ctrl.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(
                window,
                window.decorView
            ).show(WindowInsetsCompat.Type.systemBars())
        }
    } catch (_: Exception) {
    }
}

private fun playerScreenSetFs(
    activity: Activity?,
    fullscreen: MutableState<Boolean>,
    isFs: Boolean
) {
    // The state flips before the null check, so the UI still switches layout when there is no
    // activity to rotate.
    playerScreenLambda44(fullscreen, isFs)
    applyImmersive(activity, isFs)
    if (activity == null) return
    // SENSOR_LANDSCAPE follows the device in either landscape direction instead of locking to one
    // side.
    val targetOrientation =
        if (isFs) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    try {
        activity.requestedOrientation = targetOrientation
    } catch (_: Exception) {
    }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun playerScreenSendChat(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    input: MutableState<String>,
    panelOpen: MutableState<Boolean>,
    danmuMode: MutableState<Boolean>
) {
    val msg = playerScreenLambda19(input).trim()
    if (msg.isNotEmpty()) {
        playerScreenLambda20(input, "")
        playerScreenLambda32(panelOpen, false)
        val uid = AppEnv.getString("uid", "0").toIntOrNull() ?: 0
        val type = if (playerScreenLambda55(danmuMode)) "danmaku" else "message"
        // Keep the message a valid JSON string value.
        val safeMsg = msg.replace("\\", "\\\\").replace("\"", "'").replace("\n", "\\n")
        // Double quotes are sent as single quotes, not escaped. For example, a"b\c goes out as
        // a'b\\c.
        Ws.send("{\"type\":\"$type\",\"msg\":\"$safeMsg\"}")
        focusManager.clearFocus()
        keyboard?.hide()
    }
}

private fun playerScreenLambda87Lambda86(
    owner: LifecycleOwner,
    player: ExoPlayer,
    paused: MutableState<Boolean>,
    activity: Activity?,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { source, event ->
        playerScreenLambda87Lambda86Lambda84(player, paused, source, event)
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed before release, so a later lifecycle event cannot call pause or play
    // on a released player. The bars are also restored when the screen leaves.
    return effectScope.onDispose {
        owner.lifecycle.removeObserver(observer)
        player.release()
        applyImmersive(activity, false)
    }
}

private fun playerScreenLambda87Lambda86Lambda84(
    player: ExoPlayer,
    paused: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            // In picture-in-picture the activity is stopped but still visible, so playback
            // continues there.
            if (!PlayerPip.inPip) player.pause()
        }

        Lifecycle.Event.ON_START -> {
            // Returning to the foreground resumes playback only if the user had not paused it.
            if (!playerScreenLambda49(paused)) player.play()
        }

        else -> {}
    }
}

private fun playerScreenLambda106Lambda101Lambda100Lambda99(
    player: ExoPlayer,
    paused: MutableState<Boolean>
): Unit {
    // The flag is flipped first and the player follows the new value, so the flag and the player
    // state stay in step.
    playerScreenLambda50(
        paused,
        !playerScreenLambda49(
            paused
        )
    )
    if (playerScreenLambda49(paused)) player.pause() else player.play()
    return Unit
}

private fun playerScreenLambda185Lambda118Lambda116Lambda115(
    ctx: Context,
    scope: CoroutineScope,
    streamInfo: State<StreamInfo?>,
    followHint: MutableState<String>,
    followed: MutableState<String?>
): Unit {
    val anchorUid = playerScreenLambda76(streamInfo)?.anchor_uid ?: 0
    // A missing anchor uid comes back as 0 and is treated as unknown. The hint is shown instead of
    // sending a request.
    if (anchorUid <= 0) {
        playerScreenLambda23(followHint, "主播信息缺失")
        return Unit
    }
    if (!Api.isLoggedIn()) {
        // A guest is sent to login and nothing is followed. The user has to tap again after
        // logging in.
        ctx.startActivity(Intent(ctx, LoginActivity::class.java))
        return Unit
    }
    scope.launch { anchorUidLoader(anchorUid, followed, followHint) }
    return Unit
}

private fun playerScreenLambda185Lambda142Lambda141Lambda133Lambda132(
    player: ExoPlayer,
    paused: MutableState<Boolean>
): Unit {
    playerScreenLambda50(
        paused,
        !playerScreenLambda49(
            paused
        )
    )
    if (playerScreenLambda49(paused)) player.pause() else player.play()
    return Unit
}

private fun playerScreenLambda185Lambda149Lambda146Lambda144Lambda143(
    index: Int,
    selected: MutableState<Int>
): Unit {
    playerScreenLambda11(selected, index)
    return Unit
}

private fun playerScreenLambda185Lambda168Lambda151Lambda150(
    messages: SnapshotStateList<PmMsg>,
    streamInfo: State<StreamInfo?>,
    followHint: MutableState<String>,
    lazyColumn: LazyListScope
): Unit {
    val notice = playerScreenLambda76(streamInfo)?.notice.orEmpty()
    if (notice.isNotBlank()) {
        lazyColumn.item {
            noticeBanner(notice)
        }
    }
    // The placeholder appears only when there are no messages. The two trailing items are always
    // appended after the list.
    if (messages.isEmpty()) {
        lazyColumn.item {
            emptyListPlaceholder(followHint)
        }
    }
    lazyColumn.items(count = messages.size) { index ->
        messageItems(messages, index)
    }
    lazyColumn.item {
        staticListItem4()
    }
    lazyColumn.item {
        staticListItem5()
    }
    return Unit
}

@OptIn(ExperimentalComposeUiApi::class)
private fun playerScreenLambda185Lambda168Lambda155Lambda154(
    messages: SnapshotStateList<PmMsg>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    input: MutableState<String>,
    streamInfo: State<StreamInfo?>,
    followHint: MutableState<String>
): Unit {
    val text = playerScreenLambda58(input).trim()
    val anchorUid = playerScreenLambda76(streamInfo)?.anchor_uid ?: 0
    if (text.isNotEmpty()) {
        // The anchor check runs before the input is cleared, so the typed text is kept when
        // sending is refused.
        if (anchorUid <= 0) {
            playerScreenLambda23(followHint, "主播信息缺失")
            return Unit
        }
        playerScreenLambda59(input, "")
        val myUid = AppEnv.getString("uid", "0").toIntOrNull() ?: 0
        // This is an optimistic echo marked pending, shown before the network send finishes. Its
        // id is the current millisecond count truncated to Int.
        val echo = PmMsg(
            id = System.currentTimeMillis().toInt(),
            uid = myUid,
            role = 7,
            msg = text,
            pending = true
        )
        // The echo is added on the caller's thread. sendMessageLoader later receives the same list
        // and the user's uid.
        messages.add(echo)
        focusManager.clearFocus()
        keyboard?.hide()
        scope.launch {
            sendMessageLoader(
                text,
                messages,
                followHint,
                myUid
            )
        }
    }
    return Unit
}

private fun playerScreenLambda185Lambda172Lambda171Lambda170Lambda169(
    s: String,
    input: MutableState<String>
): Unit {
    // The appended text is cut to 200 chars in total. For example, 198 existing chars plus a
    // 5-char insert keeps only its first 2 chars.
    playerScreenLambda20(input, (playerScreenLambda19(input) + s).take(200))
    return Unit
}
