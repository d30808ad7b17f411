package com.torrino.live.data

import kotlinx.serialization.Serializable

/** 图片轮播 */
@Serializable
data class BannerItem(
    val url: String = "",
    val name: String = ""
)
