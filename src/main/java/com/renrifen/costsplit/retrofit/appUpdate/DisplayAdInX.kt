/*
 * Like DisplayAdIn, except its activities list holds ActivityX elements instead of Activity.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class DisplayAdInX(
    val activities: List<ActivityX>
)
