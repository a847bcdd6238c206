package com.lanmemex.uass

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import net.sylerio.unikrypto.asymmetricKeys
import standin.TestService
import standin.timed
import standin.TestService.PASSWORD

/** The stand-in's session of this client. */
private suspend fun serviceSession() = TestService.service.sessions[GuestAPI.connection.await().currentSessionId]!!

class GuestApiTest {

    @Test
    fun connectsAndReconnectsAfterTheServiceForgotTheSession() = timed {
        TestService.connect()
        if (GuestAPI.currentAccount != null) GuestAPI.signOut()
        assertSame(ServiceState.NotSignedIn, GuestAPI.stateFlow.value)
        val session = GuestAPI.connection.await()
        val sid = session.currentSessionId
        val generations = listOf(session.sckGenerationsCount, session.tskGenerationCount)
        TestService.service.forgetSessions()
        // calls refused together reconnect once, with one new SCK and one new TSK
        assertTrue(List(3) { async { GuestAPI.isLoginNameAvailable(TestService.newLogin()) } }.awaitAll().all { it })
        assertNotEquals(sid, session.currentSessionId)
        assertEquals(generations.map { it + 1 }, listOf(session.sckGenerationsCount, session.tskGenerationCount))
    }

    @Test
    fun loginNamesAndInviteCodes() = timed {
        val account = TestService.newUser()
        assertFalse(GuestAPI.isLoginNameAvailable(account.loginName))
        assertTrue(GuestAPI.isLoginNameAvailable(TestService.newLogin()))
        assertTrue(GuestAPI.isValidInviteCode("WELCOME-1"))
        assertFalse(GuestAPI.isValidInviteCode("WELCOME-3"))
    }

    @Test
    fun register() = timed {
        val taken = TestService.newUser().loginName
        GuestAPI.signOut()
        val login = TestService.newLogin()
        val account = assertIs<RegistrationResult.OK>(GuestAPI.register(login, PASSWORD, "WELCOME-2", testMode = true)).account
        assertEquals(ServiceState.SignedIn(account), GuestAPI.stateFlow.value)
        assertEquals(login, GuestAPI.account.loginName)
        assertEquals(serviceSession().user!!.loginName, login)
        assertSame(RegistrationResult.LoginUnavailable, GuestAPI.register(taken, PASSWORD, testMode = true))
        assertSame(RegistrationResult.InvalidInviteCode,
            GuestAPI.register(TestService.newLogin(), PASSWORD, "BAD-CODE", testMode = true))
    }

    @Test
    fun signInAndOut() = timed {
        val login = TestService.newUser().loginName
        val tsk = GuestAPI.connection.await().TSK
        GuestAPI.account.signOut()
        assertSame(ServiceState.NotSignedIn, GuestAPI.stateFlow.value)
        assertNull(serviceSession().user)
        assertNotEquals(tsk?.toList(), GuestAPI.connection.await().TSK?.toList())
        assertSame(SignInResult.BadCredentials, GuestAPI.signIn(login, "wrong"))
        assertSame(SignInResult.BadCredentials, GuestAPI.signIn(TestService.newLogin(), PASSWORD))
        // the service's main key differs from the keyring's: signIn publishes the keyring's one
        TestService.service.data.users[login]!!.mainKey = asymmetricKeys.generate(1024).publicKey
        val account = assertIs<SignInResult.OK>(GuestAPI.signIn(login, PASSWORD)).account
        assertEquals(ServiceState.SignedIn(account), GuestAPI.stateFlow.value)
        assertEquals(account.mainKey().publicKey, TestService.service.data.users[login]!!.mainKey)
        GuestAPI.signOut()
        assertSame(ServiceState.NotSignedIn, GuestAPI.stateFlow.value)
    }

    @Test
    fun refreshStatusSignsOutWhenTheSidesDisagree() = timed {
        val account = TestService.newUser()
        assertEquals(ServiceState.SignedIn(account), GuestAPI.refreshStatus())
        serviceSession().user = null
        assertSame(ServiceState.NotSignedIn, GuestAPI.refreshStatus())
        assertNull(GuestAPI.currentAccount)
        // signed in at the service only
        serviceSession().user = TestService.service.data.users[account.loginName]
        assertSame(ServiceState.NotSignedIn, GuestAPI.refreshStatus())
        assertNull(serviceSession().user)
    }

    @Test
    fun currencies() = timed {
        TestService.connect()
        assertEquals(listOf("USD", "EUR", "ETH", "BTC"), GuestAPI.getCurrencies().map { it.code })
        assertEquals("USD", GuestAPI.getBaseCurrency().code)
        assertEquals("Euro", GuestAPI.currencyWithCode("EUR").name)
        assertFailsWith<NoSuchElementException> { GuestAPI.currencyWithCode("XXX") }
    }

    @Test
    fun deleteTestUser() = timed {
        val login = TestService.newUser().loginName
        GuestAPI.signOut()
        assertTrue(GuestAPI.deleteTestUser(login))
        assertTrue(GuestAPI.isLoginNameAvailable(login))
        assertFalse(GuestAPI.deleteTestUser(login))
        val real = TestService.newLogin()
        assertIs<RegistrationResult.OK>(GuestAPI.register(real, PASSWORD, rounds = 1000))
        assertFalse(GuestAPI.deleteTestUser(real))
    }

    @Test
    fun passwordPrompt() = timed {
        val account = TestService.newUser()
        assertTrue(account.hasDecryptedKeys)
        account.clearPasswords()
        assertFalse(account.hasDecryptedKeys)
        val keys = async { account.passwordKeys() }
        val request = GuestAPI.stateFlow.first { it is ServiceState.PasswordRequest } as ServiceState.PasswordRequest
        assertIs<PasswordErrorResult>(request.tryPassword("wrong"))
        assertNull(request.tryPassword(PASSWORD))
        keys.await()
        assertTrue(account.hasDecryptedKeys)
        assertEquals(ServiceState.SignedIn(account), GuestAPI.stateFlow.value)
        account.clearPasswords()
        // the decrypted keyring is forgotten too: the main key needs the password again
        val cancelled = async { runCatching { account.mainKey() } }
        (GuestAPI.stateFlow.first { it is ServiceState.PasswordRequest } as ServiceState.PasswordRequest).cancel()
        assertIs<OperationCancelled>(cancelled.await().exceptionOrNull())
    }
}
