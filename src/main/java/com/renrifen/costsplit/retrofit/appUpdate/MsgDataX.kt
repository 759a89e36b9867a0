/*
 * Pairs a DialogX with a WebviewX in one immutable message payload.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class MsgDataX(
    val dialog: DialogX,
    val webview: WebviewX
)
