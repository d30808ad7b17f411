/*
 * Fetches stream info for a URL-encoded key with a retrying GET and returns the data of the
 * ApiResp envelope. It returns null on no response, on a decode failure or on null data.
 */
package com.torrino.live.core

import android.net.Uri
import com.torrino.live.data.ApiResp
import com.torrino.live.data.StreamInfo

internal suspend fun streamInfoBlock(streamKey: String): StreamInfo? {
    val r = Api.getRetry("/api/app/stream.php?stream=" + Uri.encode(streamKey)) ?: return null
    return try {
        Api.json.decodeFromString(ApiResp.serializer(StreamInfo.serializer()), r).data
    } catch (e: Exception) { null }
}
