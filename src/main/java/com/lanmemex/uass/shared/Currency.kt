/*
 * Describes a serializable currency whose identity rests on its code alone: equals, hashCode and
 * toString use only code, so entries that differ in realm, rate or flags still compare equal. Rate
 * pairs a base and a quote currency with a BigDecimal value.
 */
package com.lanmemex.uass.shared

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val code: String,
    val symbol: String,
    val realm: Realm,
    val specificKey: String,
    val name: String,
    val description: String?,
    val isApproved: Boolean,
    val canExport: Boolean = true,
    val canCreateAccount: Boolean = true,
    @Serializable(with = BigDecimalSerializer::class)
    val baseRate: BigDecimal?,
    val roundingScale: Int = 12
) {
    override fun toString() = code

    enum class Realm {
        FIAT,
        ETHEREUM,
        BITCOIN,
        UNIVERSA,
        RINKEBY,
        TEST
    }
    @Serializable
    data class Rate(
        val base: Currency,
        val quote: Currency,
        @Serializable(with = BigDecimalSerializer::class)
        val rate: BigDecimal
    ) {
        /**
         * Joins both codes with no separator before the rate, so base USD, quote EUR and rate 0.9
         * print as USDEUR 0.9.
         */
        override fun toString() = "${base.code}${quote.code} $rate"
    }

    override fun equals(other: Any?) = other is Currency && other.code == code

    override fun hashCode() = code.hashCode()
}
