// Stand-in for the Google+ sign-in profile (play-services-plus Plus, shut down by Google): the
// account name and profile come from the account on the device; the profile picture url is the
// account's user data "photo_url" (set in the device's accounts, or by a test).
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    private Plus() {
    }

    public static final class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            if (!client.isConnected()) return null;
            Account account = new Account(client.getAccountName(), GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            return new Person(AccountManager.get(client.getContext()).getUserData(account, "photo_url"));
        }
    }

    public static final class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }
}
