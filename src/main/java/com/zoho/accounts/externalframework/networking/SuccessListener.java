/*
 * Callback that receives the IAMResponse of a successful asynchronous request.
 */
package com.zoho.accounts.externalframework.networking;

public interface SuccessListener {
    void onSuccess(IAMResponse response);
}
