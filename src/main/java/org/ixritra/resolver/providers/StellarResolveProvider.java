package org.ixritra.resolver.providers;

import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ixritra.resolver.AppHttpClient;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.resolver.RemoteConfig;
import org.ixritra.resolver.ResolveFailedException;

public class StellarResolveProvider extends ResolveProvider {

    private static final String TAG = "AS/StellarResolver";
    private final static String ACCOUNT_ID = "YOUR_STELLAR_ACCOUNT_ID";
    private final static String[] ENDPOINTS = new String[] {
            "https://horizon.stellar.org",
            "https://horizon.stellar.lobstr.co"
    };
    private final static String PAYLOAD_VERSION = "2";

    static class AccountResponse {
        Map<String,String> data;
    }

    @Override
    public RemoteConfig getRemoteConfig() throws ResolveFailedException {
        // Endpoints are tried in order. Any exception, such as a missing "data" field, falls
        // through to the next one.
        for (String endpoint : ENDPOINTS) {
            try {
                String url = endpoint + "/accounts/" + ACCOUNT_ID;
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                final Response response = AppHttpClient.getInstance().newCall(request).execute();
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody == null) {
                        throw new IOException("Null response body");
                    }

                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    String body = responseBody.string();
                    Gson gson = new Gson();
                    AccountResponse accountResponse = gson.fromJson(body, AccountResponse.class);

                    Map<String, List<Pair<String,Integer>>> resolverConfig = new HashMap<>();
                    Map<String,String> appConfig = new HashMap<>();

                    for(Map.Entry<String,String> entry : accountResponse.data.entrySet()) {
                        String key = entry.getKey();
                        // Horizon account data values are Base64-encoded. They are decoded here as
                        // UTF-8 text.
                        byte[] decoded = Base64.decode(entry.getValue(), Base64.DEFAULT);
                        String value = new String(decoded, "UTF-8");

                        // A mismatched version rejects the whole response whatever order entries
                        // arrive in. If the "version" entry is absent, no check happens.
                        if ("version".equals(key)) {
                            if (!value.equals(PAYLOAD_VERSION)) {
                                throw new Exception("Unsupported payload version: " + value);
                            }
                        }
                        else if(key.startsWith("_")) {
                            // application config
                            appConfig.put(key, value);
                        }
                        else {
                            // remote resolver config
                            List<Pair<String,Integer>> value2 = new ArrayList<>();
                            // The value is a comma-separated list, for example
                            // "a.example:80,b.example:81". An empty value splits to one empty
                            // item, which parseAddress rejects. That fails the endpoint.
                            for(String item: value.split(",")) {
                                value2.add(parseAddress(item));
                            }
                            resolverConfig.put(key, value2);
                        }
                    }

                    Logger.vv(TAG, "resolve done: endpoint=" + endpoint + " resolverConfig=" + resolverConfig + " appConfig=" + appConfig);
                    return new RemoteConfig(
                            resolverConfig,
                            appConfig);
                }
            }
            catch(Exception e) {
                Logger.vv(TAG, "resolve failed: endpoint=" + endpoint + " error=" + e.getMessage(), e);
            }
        }

        throw new ResolveFailedException();
    }
}
