/*
 * Builds the User-Agent text as alias/source, followed by OS name and Java version in parentheses.
 */
package com.jalderex.core.domain.interactor.common

import com.jalderex.core.Client

class UserAgentInteractor(private val client: Client) {
    fun execute(): String =
        "${client.portal.alias}/${client.portal.source} " +
            "(${System.getProperty("os.name")}; Java ${System.getProperty("java.version")})"
}
