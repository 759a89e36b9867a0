/*
 * Gson-mapped holder for one activity name taken from the JSON.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Activity(
    val activity_name: String
)
