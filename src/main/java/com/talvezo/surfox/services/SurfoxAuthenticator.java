/*
 * Answers the Android account system for this app's account type. getAuthToken reads the account's
 * stored password through AccountManager and returns it both as the password and as the auth
 * token, alongside the account name and type. It makes no network call, so it never throws
 * NetworkErrorException. addAccount and confirmCredentials return null. The other four operations
 * throw UnsupportedOperationException, so anything calling them fails.
 */
package com.talvezo.surfox.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator for the app's account type. Accounts are added by the login screen, so only
 * getAuthToken does real work: it answers with the account's stored name and password, which the
 * caller turns into Basic credentials.
 */
public class SurfoxAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to reach AccountManager on every token request.
     */
    private final Context mContext;

    public SurfoxAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        // getPassword gives null when no password is stored, and that null is then passed on under
        // both keys.
        String password = AccountManager.get(mContext).getPassword(account);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_PASSWORD, password);
        // Basic authorization has no token of its own; the password stands in for it.
        result.putString(AccountManager.KEY_AUTHTOKEN, password);
        // The Bundle is returned directly and the response object is never used, so the answer is
        // immediate.
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
