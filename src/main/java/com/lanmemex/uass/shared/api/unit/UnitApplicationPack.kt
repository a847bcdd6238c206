/*
 * Carries a serialized UnitApplication with author signatures over those exact bytes. The
 * application is decoded, and the signatures are checked, only when first read. Only signatures
 * that verify count toward the author set and the agent and applicant flags.
 */
package com.lanmemex.uass.shared.api.unit

import kotlin.reflect.typeOf
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import net.sylerio.boss_serialization.BossDecoder
import net.sylerio.bossk.Bossk
import net.sylerio.mp_logger.LogTag
import net.sylerio.mp_logger.Loggable
import net.sylerio.unikrypto.SigningKey
import net.sylerio.unikrypto.VerifyingKey

/**
 * Represents [UnitApplication] pack with optional signatures.
 */
@Serializable
class UnitApplicationPack(
    val packed: ByteArray,
    val providedSignatures: List<Signature>
): Loggable by LogTag("UAPCK") {

    @Serializable
    class Signature(
        val author: UnitApplication.Author,
        val key: VerifyingKey,
        val signature: ByteArray,
        val signedAt: @Serializable(with = InstantIso8601Serializer::class) Instant
    ) {
        /**
         * Verifies against the bytes passed in, not the enclosing pack's own field, so callers
         * must pass the signed bytes.
         */
        fun check(packed: ByteArray): Boolean {
            return key.checkSignature(packed, signature)
        }
    }

    /**
     * Decoded once on first access; a decode error is thrown from that access.
     */
    val application: UnitApplication by lazy {
        BossDecoder.decodeFrom(typeOf<UnitApplication>(), Bossk.ByteArrayReader(packed)) as UnitApplication
    }

    /**
     * Authors whose provided signatures are valid for [packed].
     */
    val signatures: Set<UnitApplication.Author> by lazy {
        // The set collapses duplicates, so an author with any one valid signature counts even if
        // others fail.
        providedSignatures.filter { it.check(packed) }.map { it.author }.toSet()
    }

    fun signBy(author: UnitApplication.Author,key: SigningKey) {

    }

    /**
     * Both flags derive from the verified set, so invalid signatures never set them.
     */
    val signedByAgent: Boolean  by lazy {
        signatures.contains(UnitApplication.Author.Agent)
    }

    val signedByApplicant: Boolean  by lazy {
        signatures.contains(UnitApplication.Author.Applicant)
    }


}
