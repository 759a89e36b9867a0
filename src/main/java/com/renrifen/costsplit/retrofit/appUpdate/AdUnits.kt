/*
 * Ad configuration holding an app_id and the AdData found under the android key.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class AdUnits(
    val app_id: String,
    val android:AdData
)
