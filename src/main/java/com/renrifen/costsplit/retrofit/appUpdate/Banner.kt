/*
 * Immutable value holding a displayAd flag, a DisplayAdIn and a unit_id string.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Banner(
    val displayAd: Boolean,
    val displayAdIn: DisplayAdIn,
    val unit_id: String
)
