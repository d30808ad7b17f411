/*
 * Wraps the app's HTTP backend in a singleton of blocking request helpers and suspend functions
 * that switch to the IO dispatcher and delegate to matching *Block functions. Each request URL is
 * built from AppEnv.baseUrl() at call time, so an endpoint change applies to the very next call.
 * Transport exceptions and non-2xx responses both become null instead of being thrown. Login state
 * and cached stream URLs live as strings in AppEnv, and all parsing goes through the shared json
 * instance.
 */
package com.torrino.live.core

import com.torrino.live.data.BannerItem
import com.torrino.live.data.ChatMsg
import com.torrino.live.data.EventItem
import com.torrino.live.data.Gift
import com.torrino.live.data.LiveRoom
import com.torrino.live.data.MeInfo
import com.torrino.live.data.RankItem
import com.torrino.live.data.StreamInfo
import com.torrino.live.ui.SearchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 端到端地址从 AppEnv 读，每次请求按当前 endpoint 拼接 URL。
 */
object Api {
    // 全局 Json：忽略未知字段、宽松解析
    val json = Json {
        // Unknown keys are skipped, so fields added by the server do not break decoding.
        ignoreUnknownKeys = true
        isLenient = true
        // Replaces a JSON null for a non-nullable property that has a default with that default,
        // such as the zero and empty values in VersionInfo.
        coerceInputValues = true
    }

    /** GET path（含 querystring），返回 body 字符串，失败返回 null。每次按当前 endpoint 拼接 URL —— 改端点立刻生效 */
    internal fun get(path: String): String? {
        // Any exception, including a malformed URL or an IO failure, yields null, so callers
        // cannot tell a network error from an HTTP error status.
        return try {
            val req = Request.Builder().url(AppEnv.baseUrl() + path).header("Cache-Control", "no-cache").build()
            // use closes the response after the body is read as a whole string inside the block.
            Net.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        } catch (_: Exception) { null }
    }

    /**
     * The body string is sent as-is with a JSON media type, so the caller must pass
     * already-serialized JSON.
     */
    internal fun postJson(path: String, bodyJson: String): String? {
        return try {
            val req = Request.Builder().url(AppEnv.baseUrl() + path)
                .post(bodyJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            Net.client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: Exception) { null }
    }

    /** 带重试的 GET，在 IO 线程执行 */
    internal suspend fun getRetry(path: String): String? = withContext(Dispatchers.IO) { getRetryBlock(path) }

    /** 直播列表，type 默认 all */
    suspend fun liveRooms(type: String = "all"): List<LiveRoom> = withContext(Dispatchers.IO) { liveRoomsBlock(type) }

    /** banner 列表 */
    suspend fun banners(): List<BannerItem> = withContext(Dispatchers.IO) { bannersBlock() }

    /** 取按 streamKey 缓存的 stream URL，没有则返回空串。
     *  缓存由 cacheStreamUrl() 显式写入，避免不同房间 key 之间串味。 */
    fun cachedStreamUrl(streamKey: String): String =
        AppEnv.getString("surl_$streamKey", "")

    /** 显式更新 stream URL 缓存，空白 URL 不写入 */
    fun cacheStreamUrl(streamKey: String, url: String) {
        // Blank URLs are skipped, so a key keeps its last non-blank value; each streamKey gets its
        // own "surl_" entry.
        if (url.isNotBlank()) AppEnv.putString("surl_$streamKey", url)
    }

    suspend fun streamInfo(streamKey: String): StreamInfo? = withContext(Dispatchers.IO) { streamInfoBlock(streamKey) }

    /** 登录结果 */
    data class LoginResult(val token: String = "", val uid: Int = 0, val nickname: String = "", val avatar: String = "", val vipLevel: Int = 0)

    /** 登录，返回 (result, errMsg)：result 非空为成功；errMsg 说明失败原因。 */
    suspend fun login(phone: String, password: String): Pair<LoginResult?, String> =
        withContext(Dispatchers.IO) { loginBlock(phone, password) }

    /**
     * Every property has a default, so a response that lacks a field still decodes to zero, false
     * or an empty string.
     */
    @Serializable
    data class VersionInfo(
        val latest: Int = 0,
        val latestName: String = "",
        val min: Int = 0,
        val force: Boolean = false,
        val url: String = "",
        val changelog: String = "",
        val hasUpdate: Boolean = false,
        val mustUpdate: Boolean = false
    )
    suspend fun checkVersion(curCode: Int): VersionInfo? = withContext(Dispatchers.IO) { checkVersionBlock(curCode) }

    /** 拿 WS token */
    suspend fun wsToken(roomId: String): String? = withContext(Dispatchers.IO) { wsTokenBlock(roomId) }

    /** 搜索直播间 */
    suspend fun searchLive(keyword: String): List<SearchItem> = withContext(Dispatchers.IO) { searchLiveBlock(keyword) }

    /** 礼物目录 */
    suspend fun giftList(): List<Gift> = withContext(Dispatchers.IO) { giftListBlock() }

    /** 送礼，返回 (成功, msg) */
    suspend fun sendGift(room: String, giftId: Int, count: Int): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { sendGiftBlock(room, giftId, count) }

    /** 礼物贡献榜，period 默认 day，取前 top 名 */
    suspend fun giftRank(room: String, period: String = "day", top: Int = 20): List<RankItem> =
        withContext(Dispatchers.IO) { giftRankBlock(room, period, top) }

    /** 关注状态查询 */
    suspend fun followStatus(anchorId: Int): Boolean = withContext(Dispatchers.IO) { followStatusBlock(anchorId) }

    /** 关注切换 */
    suspend fun toggleFollow(anchorId: Int): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { toggleFollowBlock(anchorId) }

    /** POST 表单（form-urlencoded 形式），失败返回 null */
    internal fun postForm(path: String, params: Map<String, String>): String? {
        return try {
            // Each map entry becomes one urlencoded field; an empty map posts an empty form, as
            // signin does.
            val form = FormBody.Builder().apply {
                params.forEach { (k, v) -> add(k, v) }
            }.build()
            val req = Request.Builder().url(AppEnv.baseUrl() + path).post(form).build()
            Net.client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: Exception) { null }
    }

    // ===== 会员 =====
    /** 是否登录（uid>0 才算）*/
    fun isLoggedIn(): Boolean = (AppEnv.getString("uid", "0").toIntOrNull() ?: 0) > 0

    /** 登出（清本地登录信息）*/
    fun logout() {
        // Resetting uid to "0" makes isLoggedIn false, because it parses uid and treats both
        // non-numbers and values of 0 or less as logged out.
        AppEnv.putString("uid", "0"); AppEnv.putString("nick", "")
        AppEnv.putString("avatar", ""); AppEnv.putString("token", "")
    }

    /** 当前用户信息 */
    suspend fun me(): MeInfo? = withContext(Dispatchers.IO) { meBlock() }

    // ===== 预约 =====
    suspend fun events(days: Int = 3): List<EventItem> = withContext(Dispatchers.IO) { eventsBlock(days) }
    /** 预约切换，返回 (booked, msg) */
    suspend fun bookEvent(eventId: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) { bookEventBlock(eventId) }

    // ===== 聊天历史 =====
    suspend fun chatHistory(room: String, limit: Int = 40): List<ChatMsg> =
        withContext(Dispatchers.IO) { chatHistoryBlock(room, limit) }

    // ===== 头像 =====
    /** 默认头像 SVG（180 个轮换，按 seed 稳定映射）。server 端 /assets/img/avatars/av_XX.svg */
    fun defaultAvatar(seed: Int): String {
        // Maps any seed into 1..180, e.g. seed -7 gives 7 % 180 + 1 = 8, and seed 180 gives 0 + 1
        // = 1.
        val n = (kotlin.math.abs(seed) % 180) + 1
        // %02d pads single digits, so 8 becomes "av_08", while 100 to 180 stay three digits.
        return "${AppEnv.baseUrl()}/assets/img/avatars/av_${String.format("%02d", n)}.svg"
    }
    /** 安全取头像 URL（拼全 host、空值走默认）*/
    fun avatarOf(url: String, seed: Int): String {
        // A blank URL falls back to a default avatar chosen by seed, so equal seeds get equal
        // avatars.
        if (url.isBlank()) return defaultAvatar(seed)
        // Relative paths such as "/u/a.png" get the current base URL prepended; absolute URLs are
        // returned unchanged.
        return if (url.startsWith("/")) "${AppEnv.baseUrl()}$url" else url
    }

    // ===== 签到 =====
    /** 签到一次，返回 (成功, msg) */
    suspend fun signin(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // The local uid check happens first, so a logged-out user triggers no network call.
        if (!isLoggedIn()) return@withContext false to "请先登录"
        // A null from postForm covers both transport failure and non-2xx status, and both report a
        // network error.
        val body = postForm("/api/signin", emptyMap())
            ?: return@withContext false to "网络异常，请稍后再试"
        try {
            // A JSON object whose code is 0 (or absent) counts as success, so a refused sign-in
            // reports the server's msg as a failure; a missing or JSON-null msg becomes "OK", and a
            // non-object or malformed body lands in the catch.
            val obj = json.parseToJsonElement(body).jsonObject
            val msg = obj["msg"]?.jsonPrimitive?.contentOrNull ?: "OK"
            ((obj["code"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0) == 0) to msg
        } catch (_: Exception) { false to "签到结果解析失败" }
    }
}
