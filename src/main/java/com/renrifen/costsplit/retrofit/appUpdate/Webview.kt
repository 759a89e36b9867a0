/*
 * Holds an isWebActivity flag and a webLink string; generated equality compares both.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Webview(
    val isWebActivity: Boolean,
    val webLink: String
)
