/*
 * Immutable holder that keeps a username in first and a password in second.
 */
package com.lanrilor.sdk.context.awsdkcontext.pair;

public class CredentialPair
{
    final public String first;
    final public String second;

    public CredentialPair(String username, String password)
    {
        this.first = username;
        this.second = password;
    }
}
