/*
 * Holds the process-wide application context, preference store and current domain. init must run
 * before any other member because ctx and prefs are lateinit and throw until it does. init
 * restores the saved domain, and setDomain both changes and persists it.
 */
package com.torrino.live.core

/** 进程级单例：上下文 + 当前域名 + 偏好存储。 */
object AppEnv {
    const val DEFAULT_DOMAIN = "streaming.example"
    lateinit var ctx: android.content.Context private set
    private lateinit var prefs: android.content.SharedPreferences

    // 备用域名
    val DOMAINS = listOf("streaming.example")

    @Volatile var currentDomain: String = DEFAULT_DOMAIN
        private set
    /**
     * Blank input is ignored, so the current domain stays and nothing is written.
     */
    fun setDomain(d: String) { if (d.isNotBlank()) { currentDomain = d; prefs.edit().putString("domain", d).apply() } }

    fun baseUrl(): String = "https://" + currentDomain

    fun init(c: android.content.Context) {
        ctx = c.applicationContext
        prefs = ctx.getSharedPreferences("uulive", android.content.Context.MODE_PRIVATE)
        // Falls back to DEFAULT_DOMAIN when no domain was saved.
        currentDomain = prefs.getString("domain", DEFAULT_DOMAIN) ?: DEFAULT_DOMAIN
    }

    /** 应用版本名（versionName） */
    fun versionName(): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /** 应用版本码（versionCode） */
    fun versionCode(): Int = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: Exception) { 0 }

    fun getString(k: String, def: String = ""): String = prefs.getString(k, def) ?: def
    fun putString(k: String, v: String) { prefs.edit().putString(k, v).apply() }
    fun getInt(k: String, def: Int = 0): Int = prefs.getInt(k, def)
    fun putInt(k: String, v: Int) { prefs.edit().putInt(k, v).apply() }
}
