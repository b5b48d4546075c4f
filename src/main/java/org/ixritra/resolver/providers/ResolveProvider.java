package org.ixritra.resolver.providers;

import android.util.Pair;

import org.ixritra.resolver.RemoteConfig;
import org.ixritra.resolver.ResolveFailedException;

public abstract class ResolveProvider {
    public abstract RemoteConfig getRemoteConfig() throws ResolveFailedException;

    public static Pair<String,Integer> parseAddress(String address) {
        String[] temp = address.split(":");
        if(temp.length != 2) {
            throw new IllegalStateException("Malformed address: " + address);
        }
        String host = temp[0];
        int port = Integer.parseInt(temp[1]);
        return new Pair<>(host, port);
    }
}
