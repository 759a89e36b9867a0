package com.renrifen.costsplit.ui.utils

/**
 * Stands where the decryption of the config's encrypted AWS key and secret would be. By the
 * project's rule on hidden strings nothing is decoded here: the input comes back unchanged.
 */
fun rsaDecrypt(s: String): String {
    return s
}
