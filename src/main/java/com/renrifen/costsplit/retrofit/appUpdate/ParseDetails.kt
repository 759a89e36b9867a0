/*
 * Carries a server URL, app id, master key and invalid-key message, all as strings.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class ParseDetails(
    val server_url: String,
    val app_id: String,
    val master_key: String,
    val invalid_key_message: String
)
