package org.ixritra.resolver.providers;

import android.util.Pair;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ixritra.resolver.AppHttpClient;
import org.ixritra.sdk.utils.Logger;
import org.ixritra.resolver.RemoteConfig;
import org.ixritra.resolver.ResolveFailedException;

public class IPFSResolveProvider extends ResolveProvider {
    private static final String TAG = "AS/IPFSResolver";

    private static final String MAIN_GATEWAY = "https://ipfs.resolver.example";

    private static final String IPNS_NAME = "YOUR_IPNS_NAME";

    private static final String[] GATEWAYS = {
            "https://gateway.ipfs.io",
            "https://ipfs.io",
            "https://dweb.link",
            "https://cf-ipfs.com",
    };

    private static final int USE_GATEWAYS_COUNT = 3;

    private static class IpfsResponse {
        HashMap<String,List<String>> resolver;
        HashMap<String,String> app;
    }

    @Override
    public RemoteConfig getRemoteConfig() throws ResolveFailedException {
        // The main gateway is always tried first. Two more are then picked at random from
        // GATEWAYS, so the list holds USE_GATEWAYS_COUNT entries.
        List<String> gateways = new ArrayList<>(USE_GATEWAYS_COUNT);
        gateways.add(MAIN_GATEWAY);

        Random random = new Random();
        Set<Integer> usedIndices = new HashSet<>();
        // Picks distinct indices until the list is full. USE_GATEWAYS_COUNT - 1 must not exceed
        // GATEWAYS.length, or this loop never ends.
        while (gateways.size() < USE_GATEWAYS_COUNT) {
            int randomIndex = random.nextInt(GATEWAYS.length);
            if (!usedIndices.contains(randomIndex)) {
                usedIndices.add(randomIndex);
                gateways.add(GATEWAYS[randomIndex]);
            }
        }

        // Gateways are tried in list order, and the first parsed response is returned. Any
        // exception, including a parse error, moves on to the next gateway.
        for (String gateway : gateways) {
            try {
                String url = gateway + "/ipns/" + IPNS_NAME;
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                final Response response = AppHttpClient.getInstance().newCall(request).execute();
                // try-with-resources closes the body on every path, including the throws below.
                try (ResponseBody responseBody = response.body()) {
                    if (responseBody == null) {
                        throw new IOException("Null response body");
                    }

                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }

                    String body = responseBody.string();
                    Gson gson = new Gson();
                    // Gson returns null for an empty body. The dereference below then throws, and
                    // that gateway is skipped.
                    IpfsResponse ipfsResponse = gson.fromJson(body, IpfsResponse.class);

                    Map<String, List<Pair<String,Integer>>> remoteResolveMap = new HashMap<>();
                    if (ipfsResponse.resolver != null) {
                        for (Map.Entry<String, List<String>> item : ipfsResponse.resolver.entrySet()) {
                            String host = item.getKey();
                            List<Pair<String,Integer>> out = new ArrayList<>();
                            // A host mapped to a null list throws here. That fails the whole
                            // gateway, not just the host.
                            for (String item4 : item.getValue()) {
                                // One malformed address discards this gateway's entire response.
                                out.add(parseAddress(item4));
                            }
                            // Hosts listed with no addresses are left out of the map.
                            if (out.size() > 0) {
                                Logger.vv(TAG, "resolve done: gw=" + gateway + " host=" + host + " addr=" + item.getValue());
                                remoteResolveMap.put(host, out);
                            }
                        }
                    }

                    // A missing "app" section becomes an empty map, so RemoteConfig never receives
                    // null.
                    HashMap<String,String> app = ipfsResponse.app;
                    if (app == null) {
                        app = new HashMap<>();
                    }

                    return new RemoteConfig(
                            remoteResolveMap,
                            app);
                }
            }
            catch(Exception e) {
                Logger.vv(TAG, "resolve failed: gw=" + gateway + " error=" + e.getMessage(), e);
            }
        }

        // Reached only after every chosen gateway has failed.
        throw new ResolveFailedException();
    }
}
