/*
 * Key and secret pair read from the configuration's aws object.
 */
package com.renrifen.costsplit.retrofit.appUpdate

data class Aws(
    val key : String,
    val secret: String

)
