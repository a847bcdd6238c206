package com.lanmemex.uass

import com.lanmemex.uass.shared.PermanentBinaryStorage
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.unikrypto.KeyIdentity
import standin.TestService

/**
 * The restarted app: args are the service URL and key id, then optionally a login and password to sign in with.
 * Prints "STATE <state once connected> <state after the status check>", a state being the login when signed in.
 */
fun main(args: Array<String>): Unit = runBlocking {
    withTimeout(100_000) {
        GuestAPI.setup {
            url = args[0]
            serviceIds = listOf(KeyIdentity(Base64.getDecoder().decode(args[1])))
            storage = PermanentBinaryStorage("saved")
            keyStrength = 1024
            testMode = true
        }
        GuestAPI.connection.await()
        // setup restores a saved account in the background: read the state once that has begun
        GuestAPI.stateFlow.first { it !is ServiceState.Loading }
        fun ServiceState.text() = (this as? ServiceState.SignedIn)?.userAccount?.loginName ?: this::class.simpleName
        val before = GuestAPI.stateFlow.value.text()
        if (args.size > 2) GuestAPI.signIn(args[2], args[3])
        GuestAPI.refreshStatus()
        // the restore's own status check may be signing out meanwhile: read the state once it agrees with the account
        val after = GuestAPI.stateFlow.first { (it is ServiceState.SignedIn) == (GuestAPI.currentAccount != null) }
        println("STATE $before ${after.text()}")
    }
    exitProcess(0)
}

class SavedSignInTest {

    private fun child(home: File, vararg signIn: String): String {
        val out = File(home, "out.txt")
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=$home",
            "-cp", System.getProperty("java.class.path"), "com.lanmemex.uass.SavedSignInTestKt",
            TestService.service.url, TestService.service.serviceKey.id.toString(), *signIn)
            .redirectErrorStream(true).redirectOutput(out).start()
        if (!p.waitFor(110, TimeUnit.SECONDS)) p.destroyForcibly()
        return out.readLines().firstOrNull { it.startsWith("STATE ") }?.removePrefix("STATE ") ?: out.readText()
    }

    @Test
    fun savedSignInResumesInANewProcess(): Unit = runBlocking {
        val login = TestService.newUser("saved").loginName
        val home = createTempDirectory().toFile()
        assertEquals("NotSignedIn $login", child(home, login, TestService.PASSWORD))
        assertEquals(login, child(home).substringAfter(" "))
        TestService.service.sessions.values.filter { it.user?.loginName == login }.forEach { it.user = null }
        assertEquals("NotSignedIn", child(home).substringAfter(" "))
        home.deleteRecursively()
    }
}
