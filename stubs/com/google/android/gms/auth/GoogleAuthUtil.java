// Stand-in for Google sign-in's GoogleAuthUtil: the token comes from Android's AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

public class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    /** Blocks: not for the main thread. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        if (!Arrays.asList(accountManager.getAccountsByType(ACCOUNT_TYPE)).contains(account))
            throw new GoogleAuthException("BadUsername");
        try {
            Bundle result = accountManager.getAuthToken(account, scope, null, false, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null)
                return token;
            throw new UserRecoverableAuthException("NeedPermission", (Intent) result.getParcelable(AccountManager.KEY_INTENT));
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
    }
}
