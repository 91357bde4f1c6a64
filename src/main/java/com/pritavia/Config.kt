/*
 * Addresses for the profile, wallet and image requests, all served on localhost port 8080.
 */
package com.pritavia

object Config {
    const val PROFILE_API = "http://localhost:8080/profile"
    const val WALLET_API = "http://localhost:8080/wallet"
    const val IMAGE_URL = "http://localhost:8080/img/"
}
