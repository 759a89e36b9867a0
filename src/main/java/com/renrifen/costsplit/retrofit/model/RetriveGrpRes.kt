/*
 * Wraps a response body as a list of Result records.
 */
package com.renrifen.costsplit.retrofit.model

data class RetriveGrpRes(
    val results: List<Result>
)
