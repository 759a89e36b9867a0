/*
 * Pairs one Dialog with one Webview, and as a data class both fields take part in equals and copy.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class MsgData(
    val dialog: Dialog,
    val webview: Webview
)
