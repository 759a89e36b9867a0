/*
 * Groups the banner and interstitial ad settings for one platform.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class AdData(
    val banner: Banner,
    val interstitial: Interstitial
)
