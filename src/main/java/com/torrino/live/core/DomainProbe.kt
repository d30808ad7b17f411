/*
 * Probes each candidate domain's /api/time.php in parallel and lets ensure() switch AppEnv to a
 * healthy domain. pickFastest waits for every probe to finish or time out, then keeps list order
 * rather than arrival order. Because ensure() puts the current domain first, a healthy current
 * domain is always kept.
 */
package com.torrino.live.core

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DomainProbe —— 站点探址。
 *
 * 在域名池里【并行】连接各入口，选取健康的入口。
 */
object DomainProbe {

    /**
     * Built from Net.client's settings but with 3-second connect and read limits, so a dead domain
     * cannot stall the whole probe.
     */
    private val probeClient by lazy {
        Net.client.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    /** 判定一个域名是否健康：请求 /api/time.php，预期 2xx + JSON 正文（含 timestamp 或 "data"）。 */
    private fun looksAlive(body: String?): Boolean {
        if (body.isNullOrEmpty()) return false
        // For example, {"timestamp":1} passes, while an HTML error page fails.
        return body.trimStart().startsWith("{") && (body.contains("timestamp") || body.contains("\"data\""))
    }

    /** 并行探测所有候选域，按列表顺序返回第一个健康的；全部失败时返回 null。 */
    suspend fun pickFastest(domains: List<String> = AppEnv.DOMAINS): String? = withContext(Dispatchers.IO) {
        coroutineScope {
            val deferred = domains.map { d ->
                async {
                    try {
                        val req = Request.Builder()
                            .url("https://$d/api/time.php")
                            .header("Cache-Control", "no-cache")
                            .build()
                        // execute() blocks the thread, which is why the probe runs on
                        // Dispatchers.IO.
                        probeClient.newCall(req).execute().use { r ->
                            if (r.isSuccessful && looksAlive(r.body?.string())) d else null
                        }
                    } catch (_: Exception) {
                        // A failed probe yields null here, so it does not cancel the sibling
                        // probes.
                        null
                    }
                }
            }
            // 返回第一个非 null 的域名；若全 null，返回 null
            deferred.awaitAll().firstOrNull { it != null }
        }
    }

    /** 探测后返回可用域名（与当前不同时切换过去）；全部失败时返回当前域名。 */
    suspend fun ensure(): String {
        // For example, with current domain b and pool [a,b,c], the order becomes [b,a,c].
        val initial = (listOf(AppEnv.currentDomain) + AppEnv.DOMAINS.filter { it != AppEnv.currentDomain })
        val ok = pickFastest(initial)
        if (ok != null) {
            if (ok != AppEnv.currentDomain) AppEnv.setDomain(ok)
            return ok
        }
        return AppEnv.currentDomain
    }
}
