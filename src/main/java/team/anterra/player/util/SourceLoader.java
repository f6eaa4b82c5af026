/*
 * Performs HTTP requests with OkHttp and reports each outcome as a LoadResult. download streams a
 * response body into a file, fetchText returns the body as a string, and checkUrl sends only a
 * HEAD request; each builds a new client that follows redirects and whose timeouts are in seconds.
 * statusCode is set to the HTTP code for a non-2xx response and to a negative code for a thrown
 * exception: -10 timeout, -11 unknown host, -12 socket error (download only), -1 anything else. On
 * success it keeps whatever LoadResult starts with.
 */
package team.anterra.player.util;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import team.anterra.player.ApplicationBase;
import team.anterra.player.SettingsPrefs;
import team.anterra.player.overlay.LoadResult;

public class SourceLoader {
    /**
     * Client with the configured timeout and no authenticator.
     */
    public static OkHttpClient getHttpClient(){
        int timeout = SettingsPrefs.getHttpTimeout(ApplicationBase.getAppContext());

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        return client;
    }

    /**
     * OkHttp consults the authenticator when a response such as a 401 asks for authentication, and
     * retries with the request it returns.
     */
    private static OkHttpClient buildClient(String url, Pair<String,String> credentials, int timeout){
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .authenticator(new CredentialAuthenticator(url, credentials))
                .build();

        return client;
    }

    public static LoadResult download(File outputFile, String url){
        return download(outputFile, url, null);
    }

    /**
     * Uses the configured timeout and sends the device info pairs as headers. On a non-2xx
     * response the output file is not touched; on success an existing file is deleted and
     * rewritten with the body.
     */
    public static LoadResult download(File outputFile, String url, Pair<String,String> credentials){
        LoadResult result = new LoadResult();
        OkHttpClient client = createAuthClient(url, credentials);

        Request.Builder request = new Request.Builder();
        for(Pair<String,String> pair : DeviceInfo.getDeviceInfoList(ApplicationBase.getAppContext())){
            request.addHeader(pair.first, pair.second);
        }
        request.url(url);
        // FORCE_NETWORK makes the request skip any cache and always go to the server.
        request.cacheControl(CacheControl.FORCE_NETWORK);
        Request r = request.build();

        try {
            Response resp = client.newCall(r).execute();

            if (resp.isSuccessful()) {
                if(outputFile.exists())
                    outputFile.delete();

                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                sink.writeAll(resp.body().source());
                sink.close();
            }else{
                result.statusCode = resp.code();
            }
        }catch (UnknownHostException e){
            e.printStackTrace();
            result.statusCode = -11;
        }catch (SocketTimeoutException e){
            e.printStackTrace();
            result.statusCode = -10;
        }catch (SocketException e){
            // Connection resets and similar socket failures get their own code here; fetchText and
            // checkUrl report them as -1.
            e.printStackTrace();
            result.statusCode = -12;
        }catch(Exception e){
            e.printStackTrace();
            result.statusCode = -1;
        }

        return result;
    }

    /**
     * This only sends a HEAD request, so result.content is not filled.
     */
    public static LoadResult fetch(String url){
        return checkUrl(url, SettingsPrefs.getHttpTimeout(ApplicationBase.getAppContext()));
    }

    /**
     * Sends the device info headers, with the configured timeout.
     */
    public static LoadResult load(String url, Pair<String, String> credentials){
        return fetch(url, credentials, null);
    }

    public static LoadResult fetch(String url, Pair<String, String> credentials, ArrayList<Pair<String, String>> headers){
        return fetchText(url, credentials, headers, SettingsPrefs.getHttpTimeout(ApplicationBase.getAppContext()));
    }

    /**
     * A non-null headers list replaces the device info headers entirely, so an empty list sends no
     * extra headers. The whole body is read into memory as one string.
     */
    public static LoadResult fetchText(String url, Pair<String, String> credentials, ArrayList<Pair<String, String>> headers, int timeout){
        LoadResult result = new LoadResult();
        OkHttpClient client = buildClient(url, credentials, timeout);

        try {
            Request.Builder request = new Request.Builder();
            request.url(url);
            request.cacheControl(CacheControl.FORCE_NETWORK);
            ArrayList<Pair<String, String>> tmpHeaders = headers;
            if(tmpHeaders == null)
                tmpHeaders = DeviceInfo.getDeviceInfoList(ApplicationBase.getAppContext());

            for(Pair<String,String> pair : tmpHeaders){
                request.addHeader(pair.first, pair.second);
            }

            Response resp = client.newCall(request.build()).execute();
            if(resp.isSuccessful()){
                String body = resp.body().string();
                result.content = body;
            }else{
                result.statusCode = resp.code();
            }
        }catch (UnknownHostException e){
            e.printStackTrace();
            result.statusCode = -11;
        }catch (SocketTimeoutException e){
            e.printStackTrace();
            result.statusCode = -10;
        }catch(Exception e){
            e.printStackTrace();
            result.statusCode = -1;
        }
        return result;
    }

    private static OkHttpClient createAuthClient(String url, Pair<String,String> credentials){
        int timeout = SettingsPrefs.getHttpTimeout(ApplicationBase.getAppContext());
        return buildClient(url, credentials, timeout);
    }

    /**
     * No credentials; the device info headers and the configured timeout apply.
     */
    public static LoadResult load(String url){
        return fetch(url, null, null);
    }

    /**
     * Checks only reachability and status, since no body is transferred. With no authenticator on
     * this client, a 401 is reported as is.
     */
    public static LoadResult checkUrl(String url, int timeout){
        LoadResult result = new LoadResult();
        // retryOnConnectionFailure(false) makes a failed connection come back as an error instead
        // of being retried silently.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        try {
            Request.Builder request = new Request.Builder();
            for(Pair<String,String> pair : DeviceInfo.getDeviceInfoList(ApplicationBase.getAppContext())){
                request.addHeader(pair.first, pair.second);
            }
            request.url(url);
            request.cacheControl(CacheControl.FORCE_NETWORK);
            Response resp = client.newCall(request.head()
                    .build())
                    .execute();
            if(!resp.isSuccessful())
                result.statusCode = resp.code();
        }catch (UnknownHostException e){
            e.printStackTrace();
            result.statusCode = -11;
        }catch (SocketTimeoutException e){
            e.printStackTrace();
            result.statusCode = -10;
        }catch(Exception e){
            e.printStackTrace();
            result.statusCode = -1;
        }

        return result;
    }

    public static Pair<String,String> parseCredentials(String apiUrl){
        try {
            URI uri = new URI(apiUrl);
            String userInfo = uri.getUserInfo();

            if (!TextUtils.isEmpty(userInfo)) {
                String[] tmp = userInfo.split(":");
                if (tmp != null && tmp.length > 0) {
                    String login = "";
                    String password = "";

                    if (tmp.length > 0)
                        login = tmp[0];

                    if (tmp.length > 1)
                        password = tmp[1];

                    if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
                        return Pair.create(login, password);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
