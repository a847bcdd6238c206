package com.lanmemex.uass

import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.api.ApiCommand
import net.sylerio.unikrypto.PublicKey
import kotlin.reflect.typeOf

/**
 * Each typeOf repeats the command's generic types; change both together.
 */
val cmdPartyGetKey = ApiCommand<PartyIdArgs, PublicKeyRecord>(
    "Party.getKey",
    typeOf<PartyIdArgs>(),
    typeOf<PublicKeyRecord>()
)

val cmdPartyGet = ApiCommand<PartyIdArgs, Party>(
    "Party.get",
    typeOf<PartyIdArgs>(),
    typeOf<Party>()
)

val cmdPartyGetByLogin = ApiCommand<PartyIdArgs, Party>(
    "Party.getByLogin",
    typeOf<PartyIdArgs>(),
    typeOf<Party>()
)

/**
 * Unlike the Party commands, this takes a bare PublicKey.
 */
val cmdUpdateMainKey = ApiCommand<PublicKey, EmptyResult>(
    "User.updateMainKey",
    typeOf<PublicKey>(),
    typeOf<EmptyResult>()
)
