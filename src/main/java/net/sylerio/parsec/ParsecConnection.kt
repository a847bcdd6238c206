package net.sylerio.parsec

import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import net.sylerio.unikrypto.KeyIdentity

/**
 * Something that executes parsec commands: a command name with a struct of parameters gives a struct of results.
 * Service refusals are thrown as [ParsecRemoteException].
 */
interface ParsecConnection {
    suspend fun call(command: String, params: BossStruct): BossStruct

    /**
     * Call with parameters given as pairs.
     */
    suspend fun call(command: String, vararg params: Pair<String, Any?>): BossStruct =
        call(command, bossStructOf(*params))
}

/**
 * Provides ids of the service keys known to be safe to use.
 */
interface ServiceIdProvider {
    val keyIds: List<KeyIdentity>

    /**
     * Called when no known key signed the service answer. Static lists have nothing to refresh.
     */
    suspend fun refresh() {}
}
