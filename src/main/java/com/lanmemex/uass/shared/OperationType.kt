/*
 * Enumerates six operation kinds, from IMPORT through REWARD.
 */
package com.lanmemex.uass.shared

enum class OperationType {
    IMPORT,
    EXPORT,
    TRANSFER,
    COMMISSION,
    REFUND,
    REWARD
}
