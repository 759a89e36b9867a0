/*
 * Root of the configuration JSON parsed by appUpdateForUser, with nested objects mapped from
 * same-named keys.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class AppResponse(
    val isServerUnderMaintainence: Boolean,
    val sharingMsg: String,
    val ad_units: AdUnits,
    val aws: Aws,
    val msg_info: MsgPlatform,
    val api_live: AppLive,
    val api_staging: AppLive,
    val versions: VersionPlatform
)
