/*
 * Server settings holding a URL, an app id, a master key and an invalid-key message.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class AppLive(
    val server_url: String,
    val app_id: String,
    val master_key: String,
    val invalid_key_message: String
)
