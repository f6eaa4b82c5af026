/*
 * Supplies OkHttp with a basic Authorization header after a 401, but only for the host parsed from
 * the source url and only once per request.
 */
package team.anterra.player.util;

import android.text.TextUtils;
import android.util.Pair;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a 401 with basic credentials, once, and only for the host of the source url.
 */
public class CredentialAuthenticator implements Authenticator {
    private String host;
    private Pair<String, String> credentials;

    public CredentialAuthenticator(String url, Pair<String, String> credentials) {
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        // A null or unparseable url leaves host null, and a response host never equals null, so
        // authenticate then always declines.
        this.host = httpUrl != null ? httpUrl.host() : null;
        this.credentials = credentials;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // Returning null makes OkHttp stop and hand the 401 back to the caller; with no user name
        // nothing is sent.
        if (credentials == null || TextUtils.isEmpty(credentials.first))
            return null;
        if (!response.request().url().host().equals(host))
            return null;
        // the credentials were already refused
        if (response.request().header("Authorization") != null)
            return null;
        // A null password is sent as the empty string.
        String password = credentials.second != null ? credentials.second : "";
        return response.request().newBuilder()
                .header("Authorization", Credentials.basic(credentials.first, password))
                .build();
    }
}
