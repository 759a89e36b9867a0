/*
 * Groups AdData, Aws, MsgData, the isServerUnderMaintainence flag and a sharingMsg string into one
 * value.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class CommonDetails(
    val ad_data: AdData,
    val aws: Aws,
    val isServerUnderMaintainence: Boolean,
    val msg_data: MsgData,
    val sharingMsg: String
)
