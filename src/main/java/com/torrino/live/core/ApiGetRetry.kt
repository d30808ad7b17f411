package com.torrino.live.core

// 域名重探测重试层：
// 先 Api.get 一次；成功且以 "{" 打头（粗略 JSON 校验）直接返回；
// 否则（null 或非 JSON）→ DomainProbe.ensure() 重探测 → 再 Api.get 一次重试。
suspend fun getRetryBlock(path: String): String? {
    val first = Api.get(path)
    if (first != null && first.trimStart().startsWith("{")) return first
    // 非 JSON 或网络异常 → 重新探测域名后重试一次
    DomainProbe.ensure()
    // The retry result is returned unchecked, even if it is still not JSON.
    return Api.get(path)
}
