// Stand-in for the accounts-and-exchange service: its guest commands (sign-up, sign-in, status, currencies) and parties.
package standin

import com.lanmemex.uass.Party
import com.lanmemex.uass.PartyIdArgs
import com.lanmemex.uass.PublicKeyRecord
import com.lanmemex.uass.shared.AccountInfo
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.CheckStatusResult
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetCurrenciesResult
import com.lanmemex.uass.shared.RegisterArgsPayload
import com.lanmemex.uass.shared.SignInObjectRequestArgs
import com.lanmemex.uass.shared.SignInObjectRequestResult
import com.lanmemex.uass.shared.SignInRequestArgs
import com.lanmemex.uass.shared.SignInRequestResult
import com.lanmemex.uass.shared.SignedRecordArgs
import com.lanmemex.uass.shared.UassCommand.*
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.parsec.required
import net.sylerio.unikrypto.PublicKey
import net.sylerio.unikrypto.SignedRecord

/** Unpack a record whose signature is valid and whose nonce is this session's TSK. */
private fun Call.sessionRecord(args: SignedRecordArgs): SignedRecord {
    val record = runCatching { SignedRecord.unpack(args.signedRecord) }
        .getOrElse { ApiException.invalidParameter("bad signed record: $it") }
    val tsk = session.tsk
    if (tsk == null || record.nonce == null || !MessageDigest.isEqual(record.nonce, tsk))
        ApiException.invalidParameter("the record nonce is not the session key")
    return record
}

private fun Call.signIn(user: User): AccountInfo {
    session.user = user
    session.signInSeed = null
    return user.info()
}

private fun ServiceStandIn.party(user: User?, withKey: Boolean) =
    user?.let { Party(it.partyId, it.loginName, it.mainKey.id, if (withKey) it.mainKey else null) }
        ?: ApiException.notFound("party not found")

fun ServiceStandIn.guestCommands() {
    val random = SecureRandom()

    handle(CHECK_NAME_AVAILABLE.name) {
        bossStructOf("loginNameAvailable" to !data.users.containsKey(params.required<String>("loginName")))
    }
    handle(CHECK_INVITE_CODE.name) { bossStructOf("isValid" to (params.required<String>("inviteCode") in settings.inviteCodes)) }

    command<SignedRecordArgs, AccountInfo>(AUTH_REGISTER.name) { args ->
        val record = sessionRecord(args)
        val p = BossDecoder.decodeFrom<RegisterArgsPayload>(record.payload)
        if (p.inviteCode != null && p.inviteCode !in settings.inviteCodes) ErrorCode.INVALID_INVITE_CODE.raise(p.inviteCode)
        val user = User(data.ids.getAndIncrement(), p.loginName, p.token, p.encryptedLoginObject, p.encryptedKeyring,
            p.publicKey, record.publicKey, p.derivationParams, p.testMode, p.loginName in settings.adminLogins)
        if (data.users.putIfAbsent(p.loginName, user) != null) ErrorCode.LOGIN_NAME_UNAVAILABLE.raise(p.loginName)
        signIn(user)
    }

    command<SignInRequestArgs, SignInRequestResult>(REQUEST_SIGN_IN.name) { args ->
        val user = data.users[args.loginName] ?: ApiException.notFound("no such login")
        val seed = ByteArray(32).also { random.nextBytes(it) }
        session.signInSeed = user.loginName to seed
        SignInRequestResult(user.derivationParams, seed)
    }

    command<SignInObjectRequestArgs, SignInObjectRequestResult>(REQUEST_SING_IN_OBJECT.name) { args ->
        val (login, seed) = session.signInSeed?.takeIf { it.first == args.loginName }
            ?: ErrorCode.RETRY_LOGIN.raise("request sign-in first")
        session.signInSeed = null
        val user = data.users[login] ?: ErrorCode.RETRY_LOGIN.raise("request sign-in first")
        val expected = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(user.token, "HmacSHA256"))
            doFinal(seed)
        }
        if (!MessageDigest.isEqual(expected, args.seededToken)) ErrorCode.INVALID_CREDENTIALS.raise("wrong password")
        SignInObjectRequestResult(user.encryptedLoginObject)
    }

    command<SignedRecordArgs, AccountInfo>(PERFORM_SIGN_IN.name) { args ->
        val key = sessionRecord(args).publicKey
        signIn(data.users.values.firstOrNull { it.loginKey == key } ?: ErrorCode.INVALID_CREDENTIALS.raise("unknown login key"))
    }

    handle(CHECK_STATUS.name) {
        // a user deleted meanwhile is no longer signed in
        session.user?.let { if (data.users[it.loginName] !== it) session.user = null }
        BossEncoder.encodeToStruct(CheckStatusResult("standin-1", session.user?.info(), session.expiresAt))
    }

    handle(SIGN_OUT.name) {
        session.user = null
        bossStructOf()
    }

    command<EmptyResult, GetCurrenciesResult>(GET_CURRENCIES.name) {
        GetCurrenciesResult(data.currencies, data.currency(settings.baseCurrency))
    }

    handle(DELETE_TEST_USER.name) {
        val login = params.required<String>("loginName")
        val removed = data.users[login]?.takeIf { it.isTest && data.users.remove(login, it) }
        removed?.let { u -> sessions.values.forEach { if (it.user === u) it.user = null } }
        bossStructOf("result" to (removed != null))
    }

    command<PartyIdArgs, Party>("Party.get") { args -> party(data.users.values.firstOrNull { it.partyId == args.partyId }, args.extended) }
    command<PartyIdArgs, Party>("Party.getByLogin") { args -> party(data.users[args.partyId], args.extended) }
    command<PartyIdArgs, PublicKeyRecord>("Party.getKey") { args ->
        val key = party(data.users.values.firstOrNull { it.partyId == args.partyId }, true).optPublicKey!!
        PublicKeyRecord(key.id, key, null)
    }
    command<PublicKey, EmptyResult>("User.updateMainKey") { key ->
        user.mainKey = key
        EmptyResult()
    }
}
