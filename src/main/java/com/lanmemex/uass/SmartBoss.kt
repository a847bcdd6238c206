package com.lanmemex.uass

import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.boss_serialization_mp.BossEncoder

/**
 * Pack any serializable value, a plain one (String, number, ByteArray...) or an object, as one boss value.
 */
inline fun <reified T : Any> T.smartEncodeBoss(): ByteArray = BossEncoder.encode(this)

/**
 * Reverse of [smartEncodeBoss].
 */
inline fun <reified T : Any> ByteArray.smartDecodeBoss(): T = BossDecoder.decodeFrom(this)
