/*
 * Declares three user-data commands, each binding an argument type and result type to a name
 * string.
 */
package com.lanmemex.uass.shared.api

import com.lanmemex.uass.shared.EmptyResult

val cmdUserSetData = ApiCommand<UserSetDataArgs, EmptyResult>("User.setData")
val cmdUserGetData = ApiCommand<UserGetDataArgs, UserDataResult>("User.getData")
val cmdUserDropData = ApiCommand<UserGetDataArgs, EmptyResult>("User.dropData")
