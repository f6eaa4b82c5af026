/*
 * Holds one shared LiveData for the account source, created on the first getInstance call. The
 * synchronized getter stops two threads from each creating an instance.
 */
package team.anterra.player.account;

import androidx.lifecycle.MutableLiveData;

/**
 * The last loaded account source; AccountWork posts it.
 */
public class AccountLiveData extends MutableLiveData<AccountSource> {
    private static AccountLiveData instance;

    public static synchronized AccountLiveData getInstance() {
        if (instance == null) {
            instance = new AccountLiveData();
        }
        return instance;
    }
}
