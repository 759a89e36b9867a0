/*
 * Links a MsgDataX payload to a version code that is stored as a String, not a number.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class VersionDetail(
    val msg_data: MsgDataX,
    val version_code: String
)
