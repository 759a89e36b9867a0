/*
 * Holds a list of VersionDetail entries under android, and that list may be empty.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class VersionPlatform(
    val android: List<VersionDetail>
)
