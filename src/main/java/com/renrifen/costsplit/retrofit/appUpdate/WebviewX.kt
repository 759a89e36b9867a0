/*
 * Has the same two properties as Webview but is a separate type, so a Webview never equals a
 * WebviewX.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class WebviewX(
    val isWebActivity: Boolean,
    val webLink: String
)
