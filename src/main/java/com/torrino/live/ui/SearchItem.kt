/*
 * Holds one search result: stream key, title, viewer count and live flag.
 */
package com.torrino.live.ui

data class SearchItem(val streamKey: String, val title: String, val viewers: Int, val isLive: Boolean)
