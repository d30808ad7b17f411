package com.torrino.live

import android.app.Application
import com.torrino.live.core.AppEnv

/** 进程入口：先初始化 AppEnv（偏好、当前域名），之后的 Api / Cookie 调用都依赖它。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppEnv.init(this)
    }
}
