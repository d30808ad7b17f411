/*
 * Runs setup once per process and supplies the image loader Coil builds for its image requests,
 * with SVG decoding added to its components.
 */
package com.torrino.live

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.torrino.live.core.AppEnv

/** 进程入口：先初始化 AppEnv（偏好、当前域名），之后的 Api / Cookie 调用都依赖它。 */
class App : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity starts, so AppEnv is ready before any
        // screen uses it.
        AppEnv.init(this)
    }

    /** 默认头像是 SVG（Api.defaultAvatar），Coil 需要 SVG 解码器才能显示。 */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).components { add(SvgDecoder.Factory()) }.build()
}
