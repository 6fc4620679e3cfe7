package com.aldevex.security;

/**
 * What a credentials prompt reports: the user was authenticated, failed and must be verified
 * again, or cancelled the prompt.
 */
public interface AuthCallback
{
    void onAuthenticated();

    void verify();

    void onAuthenticationCancelled();
}
