/*
 * Wraps a session builder initializer. After running it, this sets GuestAPI.storage to a KVStorage
 * over the builder's storage, so the storage is read only after the wrapped setup has run.
 */
package com.lanmemex.uass

import net.sylerio.boss_serialization_mp.KVStorage
import net.sylerio.parsec.ParsecSession

internal class GuestAPIStorageInitializer(val initializer: (ParsecSession.Builder) -> Unit) : (ParsecSession.Builder) -> Unit {
    override fun invoke(builder: ParsecSession.Builder) {
        initializer(builder)
        GuestAPI.storage = KVStorage(builder.storage)
    }
}
