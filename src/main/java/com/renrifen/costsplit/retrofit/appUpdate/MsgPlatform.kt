/*
 * Holds one MsgData value, stored under its android property.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class MsgPlatform(
    val android: MsgData
)
