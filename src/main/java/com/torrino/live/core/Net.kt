package com.torrino.live.core

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Net —— 全局 HTTP 单例。
 *
 * 持有：
 *  - [cookieJar] 持久化 CookieJar。
 *  - [client]    共享的 OkHttpClient，使用 [cookieJar] 作为 Cookie 仓。
 */
object Net {

    val cookieJar: PersistentCookieJar = PersistentCookieJar()

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .build()
    }
}
