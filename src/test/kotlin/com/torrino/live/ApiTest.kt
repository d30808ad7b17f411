package com.torrino.live

import com.torrino.live.core.Api
import com.torrino.live.core.AppEnv
import com.torrino.live.core.Net
import com.torrino.live.core.PersistentCookieJar
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubBackend

class ApiTest : AppTest() {
    /** follow.php status answers, in turn, the bodies a test queues. */
    private val followBodies = ArrayDeque<String>()

    override fun backend() = object : StubBackend() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.path!!.startsWith("/api/follow.php?action=status") && followBodies.isNotEmpty())
                MockResponse().setBody(followBodies.removeFirst())
            else super.dispatch(request)
    }

    @Test fun loginStoresTheSessionAndLogoutClearsIt() = runBlocking {
        val (result, _) = Api.login("13900001111", "secret")
        assertEquals(stub.uidOf("13900001111"), result!!.uid)
        assertTrue(Api.isLoggedIn())
        assertEquals(result.uid.toString(), AppEnv.getString("uid"))
        assertEquals("用户1111", Api.me()!!.nickname)
        // a wrong password is refused with the server's message and keeps the session
        assertEquals(null to "密码错误", Api.login("13900001111", "wrong"))
        assertTrue(Api.isLoggedIn())
        Api.logout()
        assertFalse(Api.isLoggedIn())
        assertEquals("", AppEnv.getString("token"))
        assertNull(Api.me())
    }

    @Test fun aFailedOrNonJsonGetProbesTheDomainAndRetries() = runBlocking {
        stub.failNext["/api/app/rooms.php"] = 1
        assertEquals(6, Api.liveRooms().size)
        assertEquals(listOf("GET /api/app/rooms.php", "GET /api/time.php", "GET /api/app/rooms.php"), stub.requests.toList())
        // a host that stays down: the probe finds no live domain, the domain stays and the list is empty
        val down = "localhost:1"
        AppEnv.setDomain(down)
        assertEquals(emptyList<Any>(), Api.liveRooms())
        assertEquals(down, AppEnv.currentDomain)
    }

    @Test fun followStatusReadsDataFollowingFirstAndOnlyTrueOrOneCount() = runBlocking {
        assertFalse("a guest asks nothing", Api.followStatus(1001))
        assertEquals(0, requested("GET /api/follow.php"))
        login()
        val cases = listOf(
            """{"data":{"following":1}}""" to true,
            """{"data":{"following":false},"following":true}""" to false,
            """{"following":"true"}""" to true,
            """{"data":{"following":"yes"}}""" to false,
            """{"data":{}}""" to false,
        )
        cases.forEach { followBodies.addLast(it.first) }
        cases.forEach { (body, expected) -> assertEquals(body, expected, Api.followStatus(1001)) }
        // against the stub itself: the toggle follows and unfollows
        assertEquals(true to "已关注", Api.toggleFollow(1001))
        assertTrue(Api.followStatus(1001))
        assertEquals(true to "已取消关注", Api.toggleFollow(1001))
        assertFalse(Api.followStatus(1001))
    }

    @Test fun avatarsFallBackToAStableDefaultAndRelativePathsGetTheHost() {
        val base = AppEnv.baseUrl()
        assertEquals("$base/assets/img/avatars/av_08.svg", Api.defaultAvatar(-7))
        assertEquals("$base/assets/img/avatars/av_01.svg", Api.defaultAvatar(180))
        assertEquals("$base/assets/img/avatars/av_100.svg", Api.defaultAvatar(99))
        assertEquals(Api.defaultAvatar(5), Api.avatarOf("", 5))
        assertEquals("$base/u/a.png", Api.avatarOf("/u/a.png", 5))
        assertEquals("https://cdn.test/a.png", Api.avatarOf("https://cdn.test/a.png", 5))
    }

    @Test fun theCookieJarKeepsTheSessionAcrossRequests() = runBlocking {
        login("13900002222")
        val first = Net.cookieJar.cookieHeader()
        assertTrue(first, first.startsWith("PHPSESSID="))
        // the session cookie rides on later requests, and a new jar reads the same stored cookies
        assertEquals("用户2222", Api.me()!!.nickname)
        assertEquals(first, PersistentCookieJar().cookieHeader())
        // a second login replaces the cookie of the same name
        login("13900002222")
        val second = Net.cookieJar.cookieHeader()
        assertEquals(1, second.split("; ").size)
        assertFalse(first == second)
        // the session stays with the host that set it: another host of the pool gets no cookie
        AppEnv.setDomain(stub.domain.replace("localhost", "127.0.0.1"))
        assertNull(Api.me())
        assertEquals("", Net.cookieJar.cookieHeader())
    }
}
