/*
 * Value holder of four boolean flags plus message and msgTitle strings, all six compared by
 * data-class equality.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Dialog(
    val isDilog: Boolean,
    val isLogout: Boolean,
    val isRepeat: Boolean,
    val isUpdateAvailable: Boolean,
    val message: String,
    val msgTitle: String
)
