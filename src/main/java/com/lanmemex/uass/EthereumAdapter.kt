/*
 * Registers and lists Ethereum addresses over the shared guest API connection. The companion asks
 * the server for the message text tied to an address and realm. addSignedAddress sends a name, the
 * address, a message and a signature, wrapped in JSON, to the server. It turns three server error
 * codes into specific exceptions. getRegisteredAddresses returns the registered address list.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.AddEthAddressArgs
import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.Currency
import com.lanmemex.uass.shared.EmptyResult
import com.lanmemex.uass.shared.ErrorCode
import com.lanmemex.uass.shared.GetEthSignatureMessageArgs
import com.lanmemex.uass.shared.GetEthSignatureMessageResult
import com.lanmemex.uass.shared.UassCommand
import com.lanmemex.uass.shared.api.cmdGetRegisteredImportAddresses
import kotlinx.serialization.json.JsonPrimitive

/**
 * Ethereum-related API calls.
 */
class EthereumAdapter(
    val account: UserAccount,
) {
    companion object {
        /**
         * A getter, so each use reads GuestAPI.connection afresh rather than holding a copy.
         */
        val connection get() = GuestAPI.connection

        init {
            // Touch the guest API so it gets initialized
            val api = GuestAPI
        }

        /**
         * The realm defaults to ETHEREUM; the server builds the message, and only its text is
         * returned.
         */
        suspend fun signatureMessageForAddress(
            fromAddress: String,
            realm: Currency.Realm = Currency.Realm.ETHEREUM,
        ): String {
            val r: GetEthSignatureMessageResult = UassCommand.GET_ETH_SIGNATURE_MESSAGE.call(connection,
                GetEthSignatureMessageArgs(fromAddress, realm)
            )
            return r.message
        }
    }

    suspend fun addSignedAddress(name: String, address: String, message: String, signature: String) {
        try {
            // The address, message and signature go to the server inside this JSON text, each as an
            // escaped JSON string, with "version" always "2".
            val formattedMessage = """
                {
                  "address": ${JsonPrimitive(address)},
                  "msg": ${JsonPrimitive(message)},
                  "sig": ${JsonPrimitive(signature)},
                  "version":"2"
                }
                """.trimIndent()
            // The plain address travels next to the JSON that also holds it; the empty result is
            // only printed.
            val rr: EmptyResult = UassCommand.ADD_ETH_ADDRESS.call(connection, AddEthAddressArgs(name, address, formattedMessage))
            println(rr)

        } catch (e: ApiException) {
            // Only these three codes become specific exceptions; any other ApiException is
            // rethrown unchanged.
            when(e.code) {
                ErrorCode.ADDRESS_IN_USE -> throw AddressInUseError("this address is already tracked by other user")
                ErrorCode.INVALUD_ETH_SIGNATURE -> throw InvalidOwnershipSignature("bad signature")
                ErrorCode.INVALID_ETH_SIGNED_MESSAGE -> throw InvalidOwnershipSignedMessage("bad (changed?) message")
                else -> {
                    throw e
                }
            }
        }
    }

    /**
     * Returns only the addresses field of the command's result.
     */
    suspend fun getRegisteredAddresses(): List<String>  = cmdGetRegisteredImportAddresses().addresses
}
