package cz.cyranix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Ps5Test {

    @Test
    fun accountIdFromUserInfo() {
        // PsnAuth reads the account from the token's user info: the decimal user_id, stored as 8 bytes little-endian.
        val info = """{"scopes":"psn:clientapp","expiration":"2030-01-01","user_id":"1234567890123456789","online_id":"Hrac"}"""
        assertEquals("FYHpffQQIhE=", Ps5.accountIdFromUserInfo(info))
        assertNull(Ps5.accountIdFromUserInfo("""{"online_id":"Hrac"}"""))
    }
}
