package com.jalderex.core.domain.interactor.common

import java.util.UUID
import java.util.prefs.Preferences

/**
 * One random id for this installation, made on first use and kept in the preferences.
 */
class GetCUIDInteractor(private val preferences: Preferences) {
    fun execute(): String = preferences.get(KEY, null)
        ?: UUID.randomUUID().toString().also { preferences.put(KEY, it) }

    private companion object {
        const val KEY = "cuid"
    }
}
