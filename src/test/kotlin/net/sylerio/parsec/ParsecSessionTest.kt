/*
 * Checks that ParsecSession keeps its single SCK generation when the service key ids are
 * refreshed. The key id provider starts empty and fills itself from the test service on refresh.
 * After several TSKs are cleared and the ids are emptied again, a call must still succeed without
 * a second SCK generation.
 */
package net.sylerio.parsec

import kotlin.test.Test
import kotlin.test.assertEquals
import net.sylerio.unikrypto.KeyIdentity
import standin.TestService
import standin.timed

class ParsecSessionTest {

    @Test
    fun refreshedServiceKeysKeepTheSck() = timed {
        val service = TestService.service
        // keyIds starts empty, so the session can only learn the service key through refresh.
        val ids = object : ServiceIdProvider {
            override var keyIds = listOf<KeyIdentity>()
            override suspend fun refresh() {
                keyIds = listOf(service.serviceKey.id)
            }
        }
        val session = ParsecSession {
            url = service.url
            idProvider = ids
            keyStrength = 1024
            testMode = true
        }
        session.waitReady()
        assertEquals(1, session.sckGenerationsCount)
        // the service key changes after several TSKs: the keys are refreshed again and the SCK kept
        repeat(3) { session.clearTSK() }
        // Emptying the ids again means the next TSK needs another refresh.
        ids.keyIds = listOf()
        session.clearTSK()
        session.call("getSessionInfo")
        // The call works and the count is still 1, so the refresh did not make a new SCK.
        assertEquals(1, session.sckGenerationsCount)
    }
}
