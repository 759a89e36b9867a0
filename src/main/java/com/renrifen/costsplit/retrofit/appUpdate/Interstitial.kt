/*
 * Compared with Banner, adds an Int adDisplayTask and uses DisplayAdInX in place of DisplayAdIn.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Interstitial(
    val adDisplayTask: Int,
    val displayAd: Boolean,
    val displayAdIn: DisplayAdInX,
    val unit_id: String
)
