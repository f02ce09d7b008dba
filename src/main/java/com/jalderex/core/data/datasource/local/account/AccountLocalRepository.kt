/*
 * Each property reads or writes the preferences node directly and keeps no copy in memory, so a
 * new instance or a restarted Koin sees the same values. Writing null removes the key. An absent
 * login type reads as NONE, and hasUser tests for the key without parsing JSON. deleteAccount
 * removes only the five account keys and leaves every other key in the node.
 */
package com.jalderex.core.data.datasource.local.account

import com.google.gson.Gson
import com.jalderex.core.domain.entity.account.LoginType
import com.jalderex.core.domain.entity.account.response.UserResponse
import java.util.prefs.Preferences

/**
 * The account kept across restarts in the preferences; the user is stored as JSON.
 */
class AccountLocalRepository(private val preferences: Preferences) {
    private val gson = Gson()

    var accessToken: String?
        get() = preferences.get(ACCESS_TOKEN, null)
        set(value) = put(ACCESS_TOKEN, value)

    var refreshToken: String?
        get() = preferences.get(REFRESH_TOKEN, null)
        set(value) = put(REFRESH_TOKEN, value)

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no LoginType.
     */
    var loginType: LoginType
        get() = LoginType.valueOf(preferences.get(LOGIN_TYPE, LoginType.NONE.name))
        set(value) = put(LOGIN_TYPE, value.name)

    var facebookLogin: Boolean
        get() = preferences.getBoolean(FACEBOOK_LOGIN, false)
        set(value) = preferences.putBoolean(FACEBOOK_LOGIN, value)

    var user: UserResponse?
        get() = preferences.get(USER, null)?.let { gson.fromJson(it, UserResponse::class.java) }
        set(value) = put(USER, value?.let(gson::toJson))

    val hasUser: Boolean
        get() = preferences.get(USER, null) != null

    fun deleteAccount() = listOf(ACCESS_TOKEN, REFRESH_TOKEN, LOGIN_TYPE, FACEBOOK_LOGIN, USER)
        .forEach(preferences::remove)

    /**
     * Preferences.put rejects a null value with NullPointerException, so null is written as a
     * remove.
     */
    private fun put(key: String, value: String?) =
        if (value == null) preferences.remove(key) else preferences.put(key, value)

    private companion object {
        const val ACCESS_TOKEN = "accessToken"
        const val REFRESH_TOKEN = "refreshToken"
        const val LOGIN_TYPE = "loginType"
        const val FACEBOOK_LOGIN = "facebookLogin"
        const val USER = "user"
    }
}
