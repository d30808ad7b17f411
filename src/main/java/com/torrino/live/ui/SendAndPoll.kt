package com.torrino.live.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torrino.live.core.Im
import com.torrino.live.data.ImMsg

// Sends the text, then fetches messages after lastId and scrolls down if any new ones were added.
internal suspend fun sendAndPoll(
    roomId: Int, text: String,
    errHint: MutableState<String>,
    lastId: MutableState<Int>,
    list: SnapshotStateList<ImMsg>,
    seen: MutableSet<Int>,
    listState: LazyListState,
) {
    val sent = Im.send(roomId, text)
    // On failure the error text is shown and no poll runs, so lastId stays unchanged.
    if (!sent.first) { errHint.value = sent.second; return }
    val msgs = Im.poll(roomId, lastId.value)
    // Scrolls only when addAll returns true.
    if (addAll(list, seen, lastId, msgs)) scrollBottom(list, listState)
}

/**
 * Appends the messages whose id is not in seen, in order, and moves lastId to the highest id
 * listed. Returns true when anything was added.
 */
internal fun addAll(list: SnapshotStateList<ImMsg>, seen: MutableSet<Int>, lastId: MutableState<Int>, msgs: List<ImMsg>): Boolean {
    val fresh = msgs.filter { seen.add(it.id) }
    list.addAll(fresh)
    lastId.value = maxOf(lastId.value, list.maxOfOrNull { it.id } ?: 0)
    return fresh.isNotEmpty()
}

internal suspend fun scrollBottom(list: List<ImMsg>, listState: LazyListState) {
    if (list.isNotEmpty()) try { listState.animateScrollToItem(list.size - 1) } catch (_: Exception) {}
}
