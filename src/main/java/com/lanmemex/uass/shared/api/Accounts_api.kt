/*
 * Declares the remote account commands, each an ApiCommand that pairs an exact server command name
 * with its argument and result types so callers can invoke it like a suspend function. When
 * EmptyResult is the argument type, the command takes no input and is called with no arguments,
 * which sends an empty struct.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.BigDecimalSerializer
import com.lanmemex.uass.shared.EmptyResult
import kotlinx.serialization.UseSerializers

val cmdTestImport = ApiCommand<ApiTestImportArgs, EmptyResult>("Test.testImport")

val cmdGetAccounts = ApiCommand<EmptyResult, GetAccountsResult>("Accounts.all")

val cmdCreateAccount = ApiCommand<CreateAccountArgs, ApiAccount>("Accounts.create")

val cmdTransferToMyAccount = ApiCommand<LocalTransferArgs, EmptyResult>("Accounts.localTransfer")

val cmdDeleteAccount = ApiCommand<AccountIdArgs, EmptyResult>("Accounts.deleteAccount")

val cmdGetAccountOperations = ApiCommand<AccountOperationsArgs, AccountOperationsResult>("Accounts.operations")

val cmdUpdateAccount = ApiCommand<UpdateAccountArgs, ApiAccount>("Accounts.update")

val cmdGetImportAddress = ApiCommand<GetImportAddressArgs, GetImportAddressResult>("Accounts.getImportAddress")

val cmdGetRegisteredImportAddresses =
    ApiCommand<EmptyResult, GetRegisteredImportAddressesResult>("Accounts.getRegisteredImportAddresses")
