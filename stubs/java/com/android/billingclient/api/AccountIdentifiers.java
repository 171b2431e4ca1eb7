// Stands in for Play Billing's com.android.billingclient.api.AccountIdentifiers: the obfuscated
// account id (a) and profile id (b) of a purchase, under the field names the library ships them
// with.
package com.android.billingclient.api;

public final class AccountIdentifiers {

    public final String a;
    public final String b;

    public AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        a = obfuscatedAccountId;
        b = obfuscatedProfileId;
    }
}
