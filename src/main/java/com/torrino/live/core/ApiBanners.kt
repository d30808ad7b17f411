/*
 * Fetches the banner list from an ApiResp wrapper.
 */
package com.torrino.live.core

import com.torrino.live.data.ApiResp
import com.torrino.live.data.BannerItem
import kotlinx.serialization.builtins.ListSerializer

/** 轮播图 */
suspend fun bannersBlock(): List<BannerItem> {
    val body = Api.getRetry("/api/app/banners.php") ?: return emptyList()
    return try {
        // A failed request, a parse error or a null data field all yield an empty list, never
        // null.
        Api.json.decodeFromString(ApiResp.serializer(ListSerializer(BannerItem.serializer())), body).data ?: emptyList()
    } catch (_: Exception) { emptyList() }
}
