/*
 * Stand-in for the app's backend server, which can't be had here. It runs in-process on a free
 * localhost port over HTTPS (okhttp's MockWebServer with a Dispatcher, a CA from okhttp-tls that
 * the JVM is told to trust) and serves every path the app calls, plus the chat WebSocket and the
 * personal web pages. It keeps users, sessions, rooms, follows, bookings, coins, gifts, chat and
 * IM messages in memory and computes each answer from them; a new instance starts from the same
 * seed data. Stream URLs point at /live/..., a stand-in that only answers a FLV header, as video
 * decoding is a device this machine lacks.
 */
package stubs

import com.torrino.live.data.BannerItem
import com.torrino.live.data.ChatMsg
import com.torrino.live.data.EventAnchor
import com.torrino.live.data.EventItem
import com.torrino.live.data.Gift
import com.torrino.live.data.ImFriend
import com.torrino.live.data.ImLast
import com.torrino.live.data.ImMsg
import com.torrino.live.data.ImProfile
import com.torrino.live.data.ImRoom
import com.torrino.live.data.LiveRoom
import com.torrino.live.data.MeInfo
import com.torrino.live.data.PmMsg
import com.torrino.live.data.RankItem
import com.torrino.live.data.StreamInfo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Every HTTP request arrives in dispatch, which holds the instance lock while it records the
 * method and path, finds the caller through the PHPSESSID cookie, sessions and users, and answers
 * a GET with the error page while failNext still counts down for its path. It then routes on the
 * encoded path to a handler that reads or changes the shared in-memory collections and wraps its
 * answer with ok or result. start has to run before domain is read or handed to AppEnv, because it
 * installs a certificate signed by the per-JVM CA and binds the port. The WebSocket listener
 * callbacks run outside dispatch, so they take the same lock before touching sockets; broadcast
 * then sends a gift or a relayed chat line to each socket registered under that room key. Login
 * creates an account for a phone it has not seen and issues a new session token every time, so a
 * second login replaces the cookie while the older token still maps to the user in sessions.
 */
open class StubBackend : Dispatcher() {
    class User(val uid: Int, val phone: String, var password: String, val nickname: String, var coins: Double,
               var exp: Int = 0, val joined: LocalDate = LocalDate.now(), val isAnchor: Int = 0, val admin: Int = 0)
    class Room(val id: Int, val key: String, val name: String, val anchor: Int, val category: String, val viewers: Int,
               val live: Boolean, val notice: String)
    class Match(val id: Int, val league: String, val sport: String, val home: String, val away: String, val start: LocalDateTime,
                val rooms: List<Int>, val seedBookings: Int)
    class Sent(val room: String, val uid: Int, val amount: Double, val day: LocalDate)
    class GroupMsg(val id: Int, val room: Int, val sender: Int, val content: String, val at: LocalDateTime)
    class PrivateMsg(val id: Int, val from: Int, val to: Int, val content: String, val at: LocalDateTime)

    val server = MockWebServer()
    /** What AppEnv.setDomain takes: "localhost:PORT". */
    lateinit var domain: String
        private set
    /** Every path requested, in order. */
    val requests = mutableListOf<String>()
    /** Answers the next n GETs of a path with an HTML error page, as a failing host would. */
    val failNext = mutableMapOf<String, Int>()

    private val json = Json { encodeDefaults = true }
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val users = linkedMapOf<Int, User>()
    private val sessions = mutableMapOf<String, Int>()
    private val signins = mutableSetOf<Pair<Int, LocalDate>>()
    private val follows = mutableSetOf<Pair<Int, Int>>()
    private val bookings = mutableSetOf<Pair<Int, Int>>()
    private val watched = mutableMapOf<Int, MutableList<String>>()
    private val sent = mutableListOf<Sent>()
    private val chat = mutableMapOf<String, MutableList<ChatMsg>>()
    private val wsTokens = mutableMapOf<String, Pair<String, Int>>()
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val imRooms = listOf(ImRoom(1, "U8球迷大本营", "group", notice = "文明观赛"), ImRoom(2, "篮球夜话", "group"), ImRoom(3, "官方公告群", "group"))
    private val groupMsgs = mutableListOf<GroupMsg>()
    private val privateMsgs = mutableListOf<PrivateMsg>()
    private var nextId = 100
    private val gifts = listOf(Gift(1, "玫瑰", "", "1", 1), Gift(2, "啤酒", "", "5", 2), Gift(3, "跑车", "", "50", 3))
    private val rooms: List<Room>
    private val matches: List<Match>

    init {
        val today = LocalDate.now()
        listOf(1001 to "老K说球", 1002 to "篮板王", 1003 to "绿茵小鹿", 1004 to "全能解说", 1005 to "夜猫体育")
            .forEach { (uid, name) -> users[uid] = User(uid, "1380000$uid", "", name, 0.0, 500, today.minusDays(90), isAnchor = 1) }
        users[10] = User(10, "13800000010", "", "U8客服", 0.0, 900, today.minusDays(365), admin = 1)
        rooms = listOf(
            Room(1, "fb_epl", "英超焦点战", 1001, "football", 12800, true, "今晚 8 点英超直播\n关注主播不迷路"),
            Room(2, "fb_ucl", "欧冠之夜", 1003, "football", 5300, true, ""),
            Room(3, "bb_nba", "NBA 季后赛", 1002, "basketball", 23400, true, "点关注，看全场回放"),
            Room(4, "bb_cba", "CBA 常规赛", 1005, "basketball", 2100, true, ""),
            Room(5, "zh_talk", "体育杂谈", 1004, "zonghe", 800, true, ""),
            Room(6, "zh_replay", "经典回放", 1004, "zonghe", 0, false, ""),
        )
        val at = { days: Long, h: Int, m: Int -> today.plusDays(days).atTime(h, m) }
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        matches = listOf(
            Match(1, "英超", "足球", "曼城", "利物浦", now.minusMinutes(30), listOf(1), 120),
            Match(2, "NBA", "篮球", "湖人", "勇士", now.minusMinutes(10), listOf(3), 300),
            Match(3, "英超", "足球", "阿森纳", "切尔西", now.minusHours(5), emptyList(), 40),
            Match(4, "欧冠", "足球", "皇马", "拜仁", at(1, 3, 0), listOf(2), 88),
            Match(5, "CBA", "篮球", "广东", "辽宁", at(1, 19, 35), listOf(4), 12),
            Match(6, "意甲", "足球", "国米", "米兰", at(2, 2, 45), emptyList(), 5),
            Match(7, "NBA", "篮球", "凯尔特人", "尼克斯", at(3, 8, 0), listOf(3), 60),
            Match(8, "西甲", "足球", "巴萨", "马竞", at(5, 4, 0), listOf(1, 2), 33),
            Match(9, "德甲", "足球", "多特", "莱比锡", at(6, 21, 30), emptyList(), 0),
            Match(10, "英超", "足球", "热刺", "纽卡", at(8, 20, 0), emptyList(), 0),
        )
        val seeded = LocalDateTime.now().minusHours(2)
        listOf(1 to (1001 to "欢迎来到球迷大本营"), 1 to (10 to "今晚有英超焦点战，记得预约"), 2 to (1002 to "今天谁是 MVP？"),
            3 to (10 to "新版本已上线，欢迎更新"))
            .forEachIndexed { i, (room, m) -> groupMsgs += GroupMsg(++nextId, room, m.first, m.second, seeded.plusMinutes(i * 7L)) }
        rooms.forEach { r -> chat[r.key] = mutableListOf(ChatMsg("system", 0, "", "欢迎来到 ${r.name}，文明发言", time(seeded))) }
    }

    /** Starts on a free localhost port over HTTPS that the JVM trusts, and returns "localhost:PORT". */
    fun start(): String {
        val certs = HandshakeCertificates.Builder().heldCertificate(serverCert(), ca.certificate).build()
        server.useHttps(certs.sslSocketFactory(), false)
        server.dispatcher = this
        server.start()
        domain = "localhost:${server.port}"
        return domain
    }

    fun stop() = server.shutdown()

    /** The uid a login with this phone got, 0 before. */
    @Synchronized fun uidOf(phone: String): Int = users.values.firstOrNull { it.phone == phone }?.uid ?: 0

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        requests += "${request.method} $path"
        val me = cookie(request)?.let { sessions[it] }?.let { users[it] }
        val get = request.method == "GET"
        if (get && (failNext[path] ?: 0) > 0) {
            failNext[path] = failNext.getValue(path) - 1
            return MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>502 Bad Gateway</body></html>")
        }
        val host = "https://" + (request.getHeader("Host") ?: domain)
        return when (path) {
            "/api/time.php" -> ok(buildJsonObject { put("timestamp", System.currentTimeMillis() / 1000) })
            "/api/app/rooms.php" -> roomsOf(url.queryParameter("type") ?: "all", host)
            "/api/app/banners.php" -> ok(list(BannerItem.serializer(), rooms.filter { it.live }.take(3)
                .map { BannerItem("$host/assets/img/banner_${it.id}.svg", it.name) }))
            "/api/app/stream.php" -> stream(url.queryParameter("stream").orEmpty(), me, host)
            "/api/search.php" -> search(url.queryParameter("keyword").orEmpty(), url.queryParameter("limit")?.toIntOrNull() ?: 30)
            "/api/app/login.php" -> login(request.body.readUtf8())
            "/api/app/me.php" -> if (me == null) result(401, "请先登录") else ok(meInfo(me))
            "/api/signin", "/api/signin.php" -> signin(me)
            "/api/app/version.php" -> version(url.queryParameter("v")?.toIntOrNull() ?: 0)
            "/api/gift.php" -> if (get) ok(list(Gift.serializer(), gifts)) else sendGift(me, body(request))
            "/api/gift_rank.php" -> rank(url)
            "/api/follow.php" -> follow(me, url, form(request))
            "/api/app/events.php" -> if (get) events(me, url.queryParameter("days")?.toIntOrNull() ?: 3, host) else book(me, body(request))
            "/api/chat_history.php" -> ok(list(ChatMsg.serializer(), chat[roomKey(url.queryParameter("room").orEmpty())].orEmpty()
                .takeLast(url.queryParameter("limit")?.toIntOrNull() ?: 40)))
            "/api/app/ws_token.php" -> wsToken(me, url.queryParameter("room_id").orEmpty())
            "/wss" -> webSocket(url.queryParameter("token").orEmpty())
            "/api/im.php" -> im(me, url, if (get) emptyMap() else form(request), host)
            "/api/pm.php" -> pm(me, url, if (get) emptyMap() else form(request))
            else -> when {
                path.startsWith("/assets/img/") -> svg(path)
                path.startsWith("/live/") -> MockResponse().setHeader("Content-Type", "video/x-flv")
                    .setBody(okio.Buffer().write(byteArrayOf(0x46, 0x4C, 0x56, 1, 5, 0, 0, 0, 9, 0, 0, 0, 0)))
                path in PAGES -> page(path, me)
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    // ── live rooms, streams, search ──

    private fun avatar(host: String, uid: Int) = "$host/assets/img/avatars/av_%02d.svg".format(uid % 180 + 1)

    private fun liveRoom(r: Room, host: String): LiveRoom {
        val a = users.getValue(r.anchor)
        val viewers = r.viewers + sockets[r.key].orEmpty().size
        return LiveRoom(r.id, r.key, r.name, a.nickname, "anchor${a.uid}", avatar(host, a.uid), "$host/assets/img/cover_${r.id}.svg",
            viewers, if (r.live) "live" else "offline", if (r.live) 1 else 0, r.category, viewers / 10, viewers * 3,
            if (r.live) "${viewers * 3} 热度" else "")
    }

    private fun roomsOf(type: String, host: String) =
        ok(list(LiveRoom.serializer(), rooms.filter { type == "all" || it.category == type }.map { liveRoom(it, host) }))

    private fun stream(key: String, me: User?, host: String): MockResponse {
        val r = rooms.firstOrNull { it.key == key } ?: return result(404, "直播间不存在")
        val a = users.getValue(r.anchor)
        if (me != null) watched.getOrPut(me.uid) { mutableListOf() }.apply { remove(key); add(0, key) }
        val lr = liveRoom(r, host)
        return ok(json.encodeToJsonElement(StreamInfo.serializer(), StreamInfo(key, lr.isLive, "$host/live/$key.flv",
            "$host/live/$key/index.m3u8", "flv", "room_${r.id}", r.name, a.nickname, lr.avatar, a.uid, r.notice,
            "你好，我是${a.nickname}", r.category, lr.viewers, lr.heatEntries, lr.heat, lr.heatText)))
    }

    private fun search(keyword: String, limit: Int): MockResponse {
        val hits = rooms.filter { keyword.isNotBlank() && (it.name.contains(keyword, true) || users.getValue(it.anchor).nickname.contains(keyword, true)) }
        return ok(buildJsonObject {
            put("results", JsonArray(hits.take(limit).map { r ->
                buildJsonObject { put("stream_key", r.key); put("title", r.name); put("viewers", r.viewers); put("status", if (r.live) "live" else "offline") }
            }))
        })
    }

    // ── accounts ──

    private fun login(body: String): MockResponse {
        val req = Json.parseToJsonElement(body).jsonObject
        val phone = req.str("phone")
        val password = req.str("password")
        if (phone.length !in 6..16 || !phone.all { it.isDigit() }) return result(1, "手机号格式不正确")
        // An unknown phone creates the account; a blank password is the phone-code login.
        val u = users.values.firstOrNull { it.phone == phone }
            ?: User(users.keys.max() + 1, phone, password, "用户" + phone.takeLast(4), 100.0).also { users[it.uid] = it }
        if (password.isNotEmpty() && u.password.isNotEmpty() && password != u.password) return result(1, "密码错误")
        val token = "s" + java.util.UUID.randomUUID().toString().replace("-", "")
        sessions[token] = u.uid
        return ok(buildJsonObject {
            put("token", token); put("uid", u.uid); put("nickname", u.nickname); put("avatar", "")
            put("vip_level", u.level)
        }).addHeader("Set-Cookie", "PHPSESSID=$token; Path=/")
    }

    private fun meInfo(u: User) = json.encodeToJsonElement(MeInfo.serializer(), MeInfo(u.uid, u.nickname, "u${u.phone}", "",
        u.level, u.exp, u.coins, if (u.isAnchor == 1) "anchor" else "user", u.isAnchor, u.joined.toString(),
        (java.time.temporal.ChronoUnit.DAYS.between(u.joined, LocalDate.now()) + 1).toInt(),
        follows.count { it.first == u.uid }, follows.count { it.second == u.uid }, friendsOf(u.uid).size))

    private fun signin(me: User?): MockResponse {
        me ?: return result(401, "请先登录")
        if (!signins.add(me.uid to LocalDate.now())) return result(1, "今天已签到，明天再来")
        me.coins += 10; me.exp += 10
        return MockResponse().setBody("""{"code":0,"msg":"签到成功，金币 +10"}""")
    }

    private fun version(v: Int): MockResponse {
        val latest = 2; val min = 1
        return ok(buildJsonObject {
            put("latest", latest); put("latestName", "1.1.0"); put("min", min); put("force", false)
            put("url", "/download/u8live-1.1.0.apk"); put("changelog", "赛程支持预约提醒")
            put("hasUpdate", v < latest); put("mustUpdate", v < min)
        })
    }

    // ── gifts and follows ──

    private fun sendGift(me: User?, req: JsonObject): MockResponse {
        me ?: return MockResponse().setBody("""{"code":401,"message":"请先登录"}""")
        val room = req.str("room_id")
        val gift = gifts.firstOrNull { it.id == req.str("gift_id").toIntOrNull() }
        val qty = req.str("quantity").toIntOrNull() ?: 1
        if (gift == null || qty <= 0 || chat[roomKey(room)] == null) return MockResponse().setBody("""{"code":1,"message":"参数错误"}""")
        val cost = gift.price.toDouble() * qty
        if (me.coins < cost) return MockResponse().setBody("""{"code":2,"message":"金币不足"}""")
        me.coins -= cost; me.exp += cost.toInt()
        sent += Sent(room, me.uid, cost, LocalDate.now())
        broadcast(roomKey(room), ChatMsg("gift", me.uid, me.nickname, "送出 ${gift.name} x$qty", time(LocalDateTime.now()), me.level))
        return MockResponse().setBody(buildJsonObject { put("code", 0); put("message", "送出 ${gift.name} x$qty") }.toString())
    }

    private fun rank(url: HttpUrl): MockResponse {
        val room = url.queryParameter("room").orEmpty()
        val day = url.queryParameter("period") == "day"
        val rows = sent.filter { it.room == room && (!day || it.day == LocalDate.now()) }.groupBy { it.uid }
            .map { (uid, s) -> Triple(uid, s.sumOf { it.amount }, s.size) }.sortedByDescending { it.second }
            .take(url.queryParameter("top")?.toIntOrNull() ?: 20)
        val items = rows.mapIndexed { i, (uid, amount, cnt) ->
            val u = users.getValue(uid)
            RankItem(uid, i + 1, u.level, u.nickname, u.nickname, "u${u.phone}", "", amount, amount, cnt)
        }
        return ok(buildJsonObject { put("list", list(RankItem.serializer(), items)) })
    }

    private fun follow(me: User?, url: HttpUrl, form: Map<String, String>): MockResponse {
        me ?: return result(401, "请先登录")
        val anchor = (url.queryParameter("anchor_id") ?: form["anchor_id"])?.toIntOrNull() ?: 0
        if (users[anchor]?.isAnchor != 1) return result(1, "主播不存在")
        if (form["action"] != "toggle") return ok(buildJsonObject { put("following", (me.uid to anchor) in follows) })
        val now = follows.add(me.uid to anchor) || !follows.remove(me.uid to anchor)
        return MockResponse().setBody(buildJsonObject { put("code", 0); put("msg", if (now) "已关注" else "已取消关注") }.toString())
    }

    // ── schedule ──

    private fun eventItem(m: Match, me: User?, host: String): EventItem {
        val now = LocalDateTime.now()
        val state = when { now < m.start -> "upcoming"; now < m.start.plusHours(2) -> "live"; else -> "ended" }
        val anchors = m.rooms.map { id -> rooms.first { it.id == id } }.map { r ->
            val a = users.getValue(r.anchor)
            EventAnchor(a.uid, "anchor${a.uid}", a.nickname, avatar(host, a.uid), if (state == "live" && r.live) 1 else 0, "room_${r.id}", r.key)
        }
        return EventItem(m.id, "${m.home} VS ${m.away}", anchors.firstOrNull { it.live == 1 }?.streamKey.orEmpty(), m.start.format(fmt),
            m.league, m.sport, m.home, m.away, "${m.league} ${m.home} 主场迎战 ${m.away}", state,
            mapOf("upcoming" to "未开始", "live" to "直播中", "ended" to "已结束").getValue(state), state,
            if (me != null && (me.uid to m.id) in bookings) 1 else 0, m.seedBookings + bookings.count { it.second == m.id }, anchors)
    }

    private fun events(me: User?, days: Int, host: String): MockResponse {
        val today = LocalDate.now()
        val shown = matches.filter { !it.start.toLocalDate().isBefore(today) && it.start.toLocalDate().isBefore(today.plusDays(days.toLong())) }
        return ok(buildJsonObject { put("total", shown.size); put("list", list(EventItem.serializer(), shown.map { eventItem(it, me, host) })) })
    }

    private fun book(me: User?, req: JsonObject): MockResponse {
        me ?: return result(401, "请先登录")
        val m = matches.firstOrNull { it.id == req.str("event_id").toIntOrNull() } ?: return result(1, "赛事不存在")
        if (LocalDateTime.now() >= m.start) return result(1, "比赛已开始")
        if (!bookings.add(me.uid to m.id)) return result(1, "已经预约过了")
        return MockResponse().setBody("""{"code":0,"msg":"预约成功"}""")
    }

    // ── chat WebSocket ──

    private fun roomKey(wsRoom: String) = rooms.firstOrNull { "room_${it.id}" == wsRoom || it.key == wsRoom }?.key.orEmpty()

    private fun wsToken(me: User?, room: String): MockResponse {
        val key = roomKey(room).ifEmpty { return result(404, "直播间不存在") }
        val token = "w" + java.util.UUID.randomUUID().toString().replace("-", "")
        wsTokens[token] = key to (me?.uid ?: 0)
        return ok(buildJsonObject { put("token", token) })
    }

    private fun broadcast(key: String, m: ChatMsg) {
        if (m.type != "gift") chat.getOrPut(key) { mutableListOf() } += m
        val text = json.encodeToString(ChatMsg.serializer(), m)
        sockets[key].orEmpty().forEach { it.send(text) }
    }

    private fun webSocket(token: String): MockResponse {
        val (key, uid) = wsTokens[token] ?: return MockResponse().setResponseCode(403)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@StubBackend) { sockets.getOrPut(key) { mutableListOf() } += webSocket }
            }

            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(this@StubBackend) { relay(webSocket, text) } }

            private fun relay(webSocket: WebSocket, text: String) {
                val u = users[uid]
                val req = try { Json.parseToJsonElement(text).jsonObject } catch (_: Exception) { return }
                val msg = req.str("msg").trim()
                if (u == null) {
                    webSocket.send(json.encodeToString(ChatMsg.serializer(), ChatMsg("system", msg = "登录后才能发言")))
                } else if (msg.isNotEmpty()) {
                    val type = if (req.str("type") == "danmaku") "danmaku" else "message"
                    broadcast(key, ChatMsg(type, u.uid, u.nickname, msg, time(LocalDateTime.now()), u.level, admin = u.admin))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@StubBackend) { sockets[key]?.remove(webSocket) }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@StubBackend) { sockets[key]?.remove(webSocket) }
            }
        })
    }

    // ── IM: group rooms, friends, private messages ──

    private fun friendsOf(uid: Int): List<Int> = (listOf(10) + privateMsgs.filter { it.from == uid || it.to == uid }
        .map { if (it.from == uid) it.to else it.from }).filter { it != uid }.distinct()

    private fun imMsg(id: Int, sender: Int, content: String, at: LocalDateTime, me: User?, host: String): ImMsg {
        val u = users.getValue(sender)
        return ImMsg(id, sender, u.nickname, avatar(host, sender), u.level, u.admin, "text", content, "", 0,
            sender == me?.uid, at.format(fmt), epoch(at))
    }

    private fun <T> window(all: List<T>, id: (T) -> Int, url: HttpUrl): List<T> {
        val after = url.queryParameter("after")?.toIntOrNull() ?: 0
        val before = url.queryParameter("before")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 40
        return all.filter { id(it) > after && (before <= 0 || id(it) < before) }.takeLast(limit)
    }

    private fun im(me: User?, url: HttpUrl, form: Map<String, String>, host: String): MockResponse {
        val page = { scope: String, room: Int, msgs: List<ImMsg> ->
            ok(buildJsonObject { put("scope", scope); put("room_id", room); put("messages", list(ImMsg.serializer(), msgs)) })
        }
        return when (url.queryParameter("action")) {
            "rooms" -> ok(list(ImRoom.serializer(), imRooms.map { r ->
                val msgs = groupMsgs.filter { it.room == r.id }
                val last = msgs.lastOrNull()
                r.copy(member_count = (msgs.map { it.sender } + listOfNotNull(me?.uid)).distinct().size,
                    joined = me != null && msgs.any { it.sender == me.uid },
                    last = last?.let { ImLast(it.sender, "text", it.content, it.at.format(fmt), epoch(it.at)) })
            }))
            "friends" -> if (me == null) result(401, "请先登录") else ok(list(ImFriend.serializer(), friendsOf(me.uid).map { id ->
                val u = users.getValue(id)
                ImFriend(id, "", "accepted", if (id == 10 || id in sessions.values) 1 else 0, "u${u.phone}", u.nickname, "", u.level,
                    if (u.admin == 1) "admin" else "user", 0)
            }))
            "messages" -> {
                val room = url.queryParameter("room_id")?.toIntOrNull() ?: 0
                page("group", room, window(groupMsgs.filter { it.room == room }, { it.id }, url).map { imMsg(it.id, it.sender, it.content, it.at, me, host) })
            }
            "send" -> {
                val room = form["room_id"]?.toIntOrNull() ?: 0
                val text = form["content"].orEmpty().trim()
                when {
                    me == null -> result(401, "请先登录")
                    imRooms.none { it.id == room } -> result(1, "群聊不存在")
                    text.isEmpty() -> result(1, "内容不能为空")
                    else -> { groupMsgs += GroupMsg(++nextId, room, me.uid, text, LocalDateTime.now()); result(0, "ok") }
                }
            }
            "private" -> {
                me ?: return result(401, "请先登录")
                val peer = url.queryParameter("peer_id")?.toIntOrNull() ?: 0
                page("private", 0, window(conversation(me.uid, peer), { it.id }, url).map { imMsg(it.id, it.from, it.content, it.at, me, host) })
            }
            "send_private" -> sendPrivate(me, form["peer_id"]?.toIntOrNull() ?: 0, form["content"].orEmpty())
            "profile" -> {
                val u = users[url.queryParameter("uid")?.toIntOrNull() ?: 0] ?: return result(404, "用户不存在")
                ok(json.encodeToJsonElement(ImProfile.serializer(), ImProfile(u.uid, u.nickname, avatar(host, u.uid), u.level, u.exp,
                    u.isAnchor, u.joined.toString(), if (me != null && u.uid in friendsOf(me.uid)) "friend" else "none", u.uid == me?.uid,
                    1, u.admin, u.admin, me != null && u.uid != me.uid)))
            }
            else -> result(400, "未知操作")
        }
    }

    private fun conversation(a: Int, b: Int) = privateMsgs.filter { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

    private fun sendPrivate(me: User?, peer: Int, content: String): MockResponse {
        val text = content.trim()
        return when {
            me == null -> result(401, "请先登录")
            users[peer] == null || peer == me.uid -> result(1, "对方不存在")
            text.isEmpty() -> result(1, "内容不能为空")
            else -> { privateMsgs += PrivateMsg(++nextId, me.uid, peer, text, LocalDateTime.now()); result(0, "ok") }
        }
    }

    private fun pm(me: User?, url: HttpUrl, form: Map<String, String>): MockResponse {
        me ?: return result(401, "请先登录")
        if (form.isNotEmpty()) return sendPrivate(me, form["anchor_id"]?.toIntOrNull() ?: 0, form["content"].orEmpty())
        val anchor = url.queryParameter("anchor_id")?.toIntOrNull() ?: 0
        return ok(buildJsonObject {
            put("messages", list(PmMsg.serializer(), conversation(me.uid, anchor).map { PmMsg(it.id, it.from, it.to, it.content, it.at.format(fmt), it.from == me.uid) }))
        })
    }

    // ── web pages and images ──

    private fun page(path: String, me: User?): MockResponse {
        val title = PAGES.getValue(path)
        val rows: List<String> = if (me == null) listOf("请先登录") else when (path) {
            "/mobile/user.php" -> listOf("昵称：${me.nickname}", "ID：${me.uid}", "手机：${me.phone}", "金币：${me.coins}", "经验：${me.exp}")
            "/mobile/chat.php" -> friendsOf(me.uid).map { id -> "${users.getValue(id).nickname}：${conversation(me.uid, id).lastOrNull()?.content ?: "暂无消息"}" }
            "/m_follows" -> follows.filter { it.first == me.uid }.map { users.getValue(it.second).nickname }
            "/m_history" -> watched[me.uid].orEmpty().map { key -> rooms.first { it.key == key }.name }
            "/m_gifts" -> sent.filter { it.uid == me.uid }.map { "${it.day} ${it.room} ${it.amount} 金币" }
            "/m_apply_anchor" -> listOf(if (me.isAnchor == 1) "你已是主播" else "尚未开通主播，经验达到 1000 可申请（当前 ${me.exp}）")
            "/app/bookings" -> bookings.filter { it.first == me.uid }.map { b -> matches.first { it.id == b.second }.let { "${it.start.format(fmt)} ${it.home} VS ${it.away}" } }
            else -> watched[me.uid].orEmpty().filter { key -> rooms.any { it.key == key && (me.uid to it.anchor) in follows } }
                .map { key -> rooms.first { it.key == key }.name }
        }
        val body = rows.ifEmpty { listOf("暂无记录") }.joinToString("") { "<li>${it.replace("<", "&lt;")}</li>" }
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><ul>$body</ul></body></html>")
    }

    private fun svg(path: String): MockResponse {
        val n = path.filter { it.isDigit() }.toIntOrNull() ?: 0
        val color = "#%06X".format((n * 2654435761L and 0xFFFFFF) or 0x404040)
        return MockResponse().setHeader("Content-Type", "image/svg+xml")
            .setBody("""<svg xmlns="http://www.w3.org/2000/svg" width="64" height="64"><circle cx="32" cy="32" r="32" fill="$color"/></svg>""")
    }

    // ── helpers ──

    private fun ok(data: JsonElement) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("code", 0); put("msg", "ok"); put("data", data) }.toString())

    private fun result(code: Int, msg: String) = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(buildJsonObject { put("code", code); put("msg", msg) }.toString())

    private fun <T> list(ser: KSerializer<T>, items: List<T>) = json.encodeToJsonElement(ListSerializer(ser), items)

    private val User.level get() = exp / 100 + 1

    private fun epoch(t: LocalDateTime) = t.atZone(java.time.ZoneId.systemDefault()).toEpochSecond()

    private fun time(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun cookie(r: RecordedRequest) = r.getHeader("Cookie")?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter("=")

    private fun body(r: RecordedRequest): JsonObject = try { Json.parseToJsonElement(r.body.readUtf8()).jsonObject } catch (_: Exception) { JsonObject(emptyMap()) }

    private fun form(r: RecordedRequest): Map<String, String> = r.body.readUtf8().split("&").filter { "=" in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore("="), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content.orEmpty()

    private fun serverCert() = HeldCertificate.Builder().addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
        .signedBy(ca).build()

    companion object {
        private val PAGES = mapOf("/mobile/user.php" to "个人资料", "/mobile/chat.php" to "我的私信", "/m_follows" to "我的关注",
            "/m_history" to "观看历史", "/m_gifts" to "我的礼物", "/m_apply_anchor" to "主播中心", "/app/bookings" to "我的预约",
            "/m_favorites" to "我的收藏")

        /**
         * One CA per JVM, kept in a system property so every class loader (Robolectric's sandboxes)
         * signs with the CA that javax.net.ssl.trustStore names; the app's own client then trusts it.
         */
        private val ca: HeldCertificate by lazy {
            System.getProperty("stub.ca.pem")?.let { HeldCertificate.decode(it) } ?: run {
                val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stub backend CA").build()
                val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub-ca", ca.certificate) }
                val file = File.createTempFile("stub-truststore", ".p12").apply { deleteOnExit() }
                file.outputStream().use { ks.store(it, "changeit".toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("stub.ca.pem", ca.certificatePem() + ca.privateKeyPkcs8Pem())
                ca
            }
        }
    }
}
