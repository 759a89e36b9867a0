/*
 * Same shape as Activity, mapping a single activity_name JSON field.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class ActivityX(
    val activity_name: String
)
