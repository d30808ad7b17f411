/*
 * Keeps cookies in AppEnv as newline-separated host/name=value lines, and every save or lookup
 * rereads and rewrites the whole string. Only the name and value survive, so cookies come back
 * with the request host and path /.
 */
package com.torrino.live.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 持久化 CookieJar：把 Cookie 以 "host/name=value" 行序列化到 AppEnv 存储中复用。
 * 按 host + 名称去重（同名覆盖），请求时只发往设置它的 host。
 */
class PersistentCookieJar : CookieJar {

    private val storeKey = "cookies_v1"

    private fun load(): MutableMap<String, String> {
        val raw = AppEnv.getString(storeKey, "")
        val map = mutableMapOf<String, String>()
        if (raw.isBlank()) return map
        raw.split("\n").forEach { line ->
            val idx = line.indexOf('=')
            // Splits at the first '=', so a value may itself contain '='; a line with no key is
            // skipped.
            if (idx > 0) map[line.substring(0, idx)] = line.substring(idx + 1)
        }
        return map
    }

    private fun save(m: Map<String, String>) {
        AppEnv.putString(storeKey, m.entries.joinToString("\n") { "${it.key}=${it.value}" })
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val m = load()
        // A later cookie with the same host and name replaces the earlier one.
        cookies.forEach { m["${url.host}/${it.name}"] = it.value }
        save(m)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        load().filterKeys { it.substringBefore('/') == url.host }.map { (k, v) ->
            Cookie.Builder().name(k.substringAfter('/')).value(v).domain(url.host).path("/").build()
        }

    /** 当前域名已存 Cookie 串（供本地 WebView/HTTP 请求注入会话）。 */
    @Synchronized
    fun cookieHeader(): String =
        loadForRequest(AppEnv.baseUrl().toHttpUrl()).joinToString("; ") { "${it.name}=${it.value}" }
}
