/*
 * Checks that LogShare.route gives PAGE only when the k parameter equals the shared code; one
 * wrong letter or no parameter gives BAD_CODE.
 */
package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LogShareTest {

    @Test
    fun routeNeedsTheSharedCode() {
        val code = "abcdef"
        assertEquals(LogShare.Route.PAGE, LogShare.route("GET /hlaseni?k=$code HTTP/1.1", code))
        assertEquals(LogShare.Route.BAD_CODE, LogShare.route("GET /hlaseni?k=abcdeg HTTP/1.1", code))
        assertEquals(LogShare.Route.BAD_CODE, LogShare.route("GET /hlaseni HTTP/1.1", code))
    }
}
