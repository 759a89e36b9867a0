/*
 * Same six-field shape as Dialog, except the first flag is named isDialogue rather than isDilog.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class DialogX(
    val isDialogue: Boolean,
    val isLogout: Boolean,
    val isRepeat: Boolean,
    val isUpdateAvailable: Boolean,
    val message: String,
    val msgTitle: String
)
