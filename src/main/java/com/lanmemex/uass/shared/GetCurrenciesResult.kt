package com.lanmemex.uass.shared

import kotlinx.serialization.Serializable

@Serializable
data class GetCurrenciesResult(val currencies: List<Currency>, val baseCurrency: Currency)
