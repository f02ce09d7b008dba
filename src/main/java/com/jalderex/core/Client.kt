package com.jalderex.core

/**
 * The app that uses the library makes it: the portal it runs as and the secret of its client.
 */
class Client(
    val portal: Portal,
    val clientSecret: String
) {
    /**
     * value is the client id; alias and source name the portal to the account service.
     */
    class Portal(
        val value: String,
        val alias: String,
        val source: String
    )
}
