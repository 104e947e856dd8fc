/*
 * Tests the desktop update check. newVersionAvailable offers a build only when the feed's
 * buildNumber is strictly above the installed one, and fetchText fails on an HTTP answer other
 * than 200.
 */
package com.valrifen.checkers.app.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class UpdateCheckTest {
    @Test
    fun offersOnlyAStrictlyNewerReadableBuild() = runTest {
        assertTrue(newVersionAvailable(41) { """{"buildNumber": 42}""" })
        assertFalse(newVersionAvailable(42) { """{"buildNumber": 42}""" })
        // An unknown installed build gets no offer. Neither does a feed that throws or one that
        // has no readable buildNumber.
        assertFalse(newVersionAvailable(null) { """{"buildNumber": 42}""" })
        assertFalse(newVersionAvailable(41) { error("unreachable feed") })
        assertFalse(newVersionAvailable(41) { """{"build": "x"}""" })
    }

    @Test
    fun fetchTextRefusesAnAnswerOtherThan200() = runTest {
        // Port 0 lets the system choose a free port. The handler answers 404 with no body, and
        // fetchText must throw IllegalStateException.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            assertFailsWith<IllegalStateException> { fetchText("http://127.0.0.1:${server.address.port}/latest.json") }
        } finally {
            server.stop(0)
        }
    }
}
