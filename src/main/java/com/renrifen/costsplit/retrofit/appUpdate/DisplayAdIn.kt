/*
 * Wraps a single list of Activity values, and nothing in the class prevents that list from being
 * empty.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class DisplayAdIn(
    val activities: List<Activity>
)
