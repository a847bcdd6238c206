package com.lanmemex.uass

import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.OperationType
import com.lanmemex.uass.shared.api.AccountOperationsArgs
import com.lanmemex.uass.shared.api.GetImportAddressArgs
import com.lanmemex.uass.shared.api.admin.cmdAdminCurrencies
import com.lanmemex.uass.shared.api.cmdGetAccountOperations
import com.lanmemex.uass.shared.api.cmdGetImportAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.datetime.Instant
import net.sylerio.mptools.bd
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric
import standin.TestService
import standin.timed
import standin.code
import standin.TestService.PASSWORD

class AccountJobsTest {

    @Test
    fun parties() = timed {
        val other = TestService.newUser("pb").myParty()
        val me = TestService.newUser("pa")
        val p = assertNotNull(me.getPartyByLoginName(other.name!!))
        assertEquals(other.id, p.id)
        assertEquals(other.publicKeyId, p.publicKey()?.id)
        assertEquals(other.publicKeyId, Party.get(p.id).publicKeyId)
        assertEquals(other.name, p.refresh().name)
        assertEquals(p, me.getParty(p.id))
        assertNull(me.getParty("no-such-party"))
        assertNull(me.getPartyByLoginName(TestService.newLogin()))
        assertEquals(ErrorCode.INVALID_PARAMETER, code { p.overridePublicKey(me.mainKey().publicKey) })
    }

    @Test
    fun moneyAccounts() = timed {
        val u = TestService.newUser("acc")
        val usd = GuestAPI.currencyWithCode("USD")
        val first = u.createAccount(usd, "main")
        val second = u.createAccount(usd, "spare")
        u.updateAccount(second, "savings", isDefault = true)
        assertEquals(listOf(second.id, first.id), u.accounts().byCurrency(usd).map { it.id })
        assertEquals("savings", assertNotNull(u.defaultAccoutnFor(usd)).name)
        val eth = u.createAccount(GuestAPI.currencyWithCode("ETH"), "eth")
        assertNotNull(cmdGetImportAddress(GetImportAddressArgs(eth.id)).address)
        u.deleteAccount(first)
        assertEquals(ErrorCode.NOT_FOUND, code { u.refreshAccount(first) })
        assertEquals(listOf(second.id, eth.id), u.accounts().accounts.map { it.id })
    }

    @Test
    fun testImport() = timed {
        val u = TestService.newUser("imp")
        val usd = GuestAPI.currencyWithCode("USD")
        u.testImport(usd, 100.bd)
        val acc = assertNotNull(u.defaultAccoutnFor(usd))
        assertEquals(100.bd, acc.balance)
        val ops = cmdGetAccountOperations(AccountOperationsArgs(acc.id, Instant.DISTANT_PAST, Instant.DISTANT_FUTURE))
        assertEquals(listOf(OperationType.IMPORT), ops.operations.map { it.type })
    }

    @Test
    fun transferToMyAccount() = timed {
        val u = TestService.newUser("tr")
        val usd = GuestAPI.currencyWithCode("USD")
        u.testImport(usd, 50.bd)
        val from = assertNotNull(u.defaultAccoutnFor(usd))
        val to = u.createAccount(usd, "other")
        u.transferToMyAccount(from, to, 20.bd)
        assertEquals(30.bd, u.refreshAccount(from).balance)
        assertEquals(20.bd, u.refreshAccount(to).balance)
        assertEquals(ErrorCode.INSUFFICIENT_FUNDS, code { u.transferToMyAccount(to, from, 21.bd) })
        assertEquals(20.bd, u.refreshAccount(to).balance)
    }

    @Test
    fun privateData() = timed {
        val u = TestService.newUser("data")
        assertNull(u.getData<String>("note"))
        assertEquals(emptyList(), u.getDataList<Int>("list"))
        u.setData("note", "secret")
        u.setDataList("list", listOf(1, 2))
        assertEquals("secret", u.getData<String>("note"))
        assertEquals(listOf(1, 2), u.getDataList<Int>("list"))
        u.dropData("note")
        assertNull(u.getData<String>("note"))
    }

    @Test
    fun ethereumAddresses() = timed {
        val wallet = Keys.createEcKeyPair()
        val address = "0x" + Keys.getAddress(wallet)
        fun sign(m: String, k: ECKeyPair = wallet) = Sign.signPrefixedMessage(m.encodeToByteArray(), k).run { Numeric.toHexString(r + s + v) }
        val u = TestService.newUser("eth")
        // the stand-in's message has a line break and quotes
        val message = EthereumAdapter.signatureMessageForAddress(address)
        assertFailsWith<InvalidOwnershipSignature> {
            u.ethereum.addSignedAddress("w", address, message, sign(message, Keys.createEcKeyPair()))
        }
        assertFailsWith<InvalidOwnershipSignedMessage> { u.ethereum.addSignedAddress("w", address, "$message!", sign("$message!")) }
        u.ethereum.addSignedAddress("w", address, message, sign(message))
        assertEquals(listOf(address), u.ethereum.getRegisteredAddresses())
        val other = TestService.newUser("eth2")
        val again = EthereumAdapter.signatureMessageForAddress(address)
        assertFailsWith<AddressInUseError> { other.ethereum.addSignedAddress("w", address, again, sign(again)) }
    }

    @Test
    fun adminCurrencies() = timed {
        TestService.newUser("plain")
        assertEquals(ErrorCode.ACCESS_FORBIDDEN, code { cmdAdminCurrencies() })
        GuestAPI.signOut()
        // "admin" is the admin login of the stand-in's settings; registered once per JVM
        if (GuestAPI.register("admin", PASSWORD, testMode = true) !is RegistrationResult.OK)
            assertIs<SignInResult.OK>(GuestAPI.signIn("admin", PASSWORD))
        assertEquals(GuestAPI.getCurrencies().map { it.code }, cmdAdminCurrencies().map { it.code })
    }
}
