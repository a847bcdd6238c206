package com.lanmemex.uass.shared.trader

import com.lanmemex.uass.shared.Currency
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data class CurrencyPair(
    val base: Currency,
    val quote: Currency,
    val basePrecision: Int = 3,
    val quotePrecision: Int = 3
) {

    /**
     * Built once per instance from both currencies' string forms.
     */
    val label: String by lazy { "$base/$quote" }

    override fun toString(): String = label

    companion object {
        // Orders of every known pair, one pair after another.
        fun allOrders(onlyActive: Boolean = true): Flow<TradeOrder> = flow {
            Trader.currencyPairs().forEach { pair ->
                emitAll(pair.allOrders(onlyActive))
            }
        }
    }

    // Requests order pages until the trader reports no more.
    fun allOrders(onlyActive: Boolean = true): Flow<TradeOrder> = flow {
        var lastId: Long? = null
        do {
            val result = Trader.getOrders(this@CurrencyPair, lastId, onlyActive)
            result.tradeOrders.forEach { r -> emit(r) }
            lastId = result.tradeOrders.lastOrNull()?.id
        } while (result.hasMore)
    }

    // Orders of every pair sharing a currency with this one.
    fun allRelevantOrders(onlyActive: Boolean = true): Flow<TradeOrder> = flow {
        // This pair itself passes the filter, so its own orders are included along with those of
        // every other pair sharing either currency.
        Trader.currencyPairs().filter { it.contains(this@CurrencyPair.base) || it.contains(this@CurrencyPair.quote) }.forEach { pair ->
            emitAll(pair.allOrders(onlyActive))
        }
    }

    private fun contains(currency: Currency) = base == currency || quote == currency

    /**
     * Equality and hashCode use only the label, so two pairs with the same base and quote are equal
     * even when their precisions differ.
     */
    override fun equals(other: Any?): Boolean = other is CurrencyPair && other.label == label

    override fun hashCode(): Int = label.hashCode()

}
