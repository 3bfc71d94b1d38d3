// Stand-in for Google sign-in: a Robolectric shadow of GoogleAuthUtil that hands out an OAuth token
// for the chosen account, or asks for consent while consentNeeded is set. Enabled with
// @Config(shadows = ShadowGoogleAuthUtil.class); nothing in src/main refers to it.
package mpp.stubs;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** While set, every token request needs the user's consent first (the consent screen). */
    public static boolean consentNeeded = false;

    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws UserRecoverableAuthException {
        if (consentNeeded)
            throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT").putExtra("authAccount", accountName));
        return "token-" + accountName;
    }
}
