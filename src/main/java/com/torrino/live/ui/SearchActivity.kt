/*
 * Runs a live-room search page. The activity sets the themed Compose content and closes itself
 * when the back arrow is pressed. The screen keeps the query, a loading flag, a done flag, the
 * result list and the running search job in remembered state. A search starts from the keyboard's
 * search key or the text button and goes through the shared Api object. When results return, they
 * are stored with the flags, and the content area shows one of four views: a spinner, an empty
 * message, the list or a starting prompt. Tapping a result that has a stream key opens the player.
 */
package com.torrino.live.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrino.live.core.Api
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() is handed in as onBack, so the screen's back arrow ends this activity.
        setContent { U8Theme { SearchScreen { finish() } } }
    }
}

@Composable
private fun SearchScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // done stays false until a search has finished, so the not-found message cannot appear before
    // the first search; each new search resets it.
    var done by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf(listOf<SearchItem>()) }
    var searchJob by remember { mutableStateOf<Job?>(null) }

    fun doSearch(q: String) {
        // A blank or whitespace-only query returns before any state changes, so the current
        // results and flags stay as they are.
        if (q.isBlank()) return
        // Old items are not cleared here. While loading is true, the spinner branch hides them
        // anyway.
        loading = true; done = false
        // The scope comes from rememberCoroutineScope, so a search still running is cancelled when
        // this screen leaves composition and never writes state afterwards; an older search still
        // running is cancelled too, so its late answer never replaces this one's.
        searchJob?.cancel()
        searchJob = scope.launch {
            val r = Api.searchLive(q)
            // All three writes happen only after searchLive returns, so the list, spinner and
            // empty message switch together.
            items = r
            loading = false; done = true
        }
    }

    Column(Modifier.fillMaxSize().background(Tokens.pageBg)) {
        // Search bar
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Tokens.primary) }
            TextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索主播 / 直播间", fontSize = 12.sp, color = Tokens.textHint) },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = Tokens.textSub, modifier = Modifier.size(16.dp)) },
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(focusedContainerColor = Color(0xFFF2F5FA), unfocusedContainerColor = Color(0xFFF2F5FA), focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch(query) }),
                singleLine = true,
            )
            Spacer(Modifier.width(4.dp))
            // This label calls doSearch with the current query, the same as the keyboard's search
            // action.
            Text("搜索", Modifier.clickable { doSearch(query) }.padding(horizontal = 8.dp, vertical = 6.dp), color = Tokens.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Tokens.divider))

        // Content
        when {
            // The branches are tested in order and loading comes first. During a new search the
            // spinner replaces the old list. With no hits, done is true and items is empty, so the
            // not-found text shows. Before any search, done is false and items is empty, so the
            // view falls through to the prompt.
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(Modifier.size(20.dp), color = Tokens.primary, strokeWidth = 2.dp) }
            done && items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("没有找到相关直播间", color = Tokens.textSub, fontSize = 14.sp); Spacer(Modifier.height(6.dp)); Text("换个关键词试试", color = Tokens.textHint, fontSize = 12.sp) } }
            // This branch is reached only when loading is false, so it shows the latest finished
            // search's results.
            items.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize().background(Color.White)) {
                items(items) {
                    Row(Modifier.fillMaxWidth().clickable {
                        // A row whose stream key is blank still takes the tap but opens nothing.
                        if (it.streamKey.isNotBlank()) {
                            // The stream key and title go to PlayerActivity as extras under the
                            // keys "stream" and "title".
                            val intent = Intent(ctx, PlayerActivity::class.java).apply { putExtra("stream", it.streamKey); putExtra("title", it.title) }
                            ctx.startActivity(intent)
                        }
                    }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column (Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                            // A blank title falls back to a fixed label, and long titles are cut
                            // to one line with an ellipsis.
                            Text(it.title.ifBlank { "直播间" }, color = Tokens.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Spacer(Modifier.height(3.dp))
                            // Both the status word and its colour follow isLive. The viewer count
                            // is formatted by fmtViewers before the suffix is added.
                            Text("${if(it.isLive) "直播中" else "未开播"} · ${fmtViewers(it.viewers)} 热度", color = if(it.isLive) Tokens.accent else Tokens.textHint, fontSize = 11.sp)
                        }
                        Text("›", color = Color(0xFFC7CCD4), fontSize = 16.sp)
                    }
                    // The divider is inset by 14dp to match the row's padding and is drawn after
                    // every row, including the last.
                    Box(Modifier.fillMaxWidth().padding(start = 14.dp).height(0.5.dp).background(Color(0xFFEFEFEF)))
                }
            }
            else -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("输入关键词搜索直播间", color = Tokens.textHint, fontSize = 13.sp)
            }
        }
    }
}
