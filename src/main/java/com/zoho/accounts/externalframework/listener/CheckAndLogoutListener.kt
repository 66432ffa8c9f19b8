/*
 * Callback contract with two outcomes: keep the user, receiving a ZohoToken, or log them out with
 * no data.
 */
package com.zoho.accounts.externalframework.listener

import com.zoho.accounts.externalframework.ZohoToken

interface CheckAndLogoutListener {
    fun retainUser(zohoToken:ZohoToken)
    fun logoutUser()
}
