/*
 * Pairs an id with its weight, both kept as strings.
 */
package com.renrifen.costsplit.retrofit.model

data class WeightDetail(
    val id: String,
    val weight: String
)
