/*
 * Static helpers used by the settings screens. One builds the multi-line remote-access text from
 * server parameters and engine state. The other two check port and token strings typed by the user
 * and pass them to the engine. Bad input and a stopped engine come back as Completables that have
 * already failed, not as thrown exceptions, so callers handle every outcome in the error callback.
 */
package org.ixritra.tvapp.setup.settings;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.Completable;

import org.ixritra.sdk.controller.EngineApi;
import org.ixritra.sdk.controller.api.response.ServerParamsResponse;
import org.ixritra.tvapp.R;

public class RemoteAccessSettingsHelper {
    public static String getRemoteAccessDescription(Context context, ServerParamsResponse serverParams) {
        EngineApi engineApi = EngineApi.getInstance();
        // Returns null when the engine is stopped, and callers pass that on as the description.
        if(!engineApi.isRunning()) {
            return null;
        }

        StringBuilder description = new StringBuilder();
        int port = engineApi.getPort();

        if(serverParams.localIpAddresses.size() > 0) {
            description.append(context.getString(R.string.address_for_local_access))
                    .append(":");

            for(String address: serverParams.localIpAddresses) {
                description.append("\n")
                        .append(address)
                        .append(":")
                        .append(port);
            }
        }

        // The external section starts with a blank line. With no local addresses the text
        // therefore begins with two newlines.
        if(!TextUtils.isEmpty(serverParams.externalIpAddress)) {
            description.append("\n\n")
                    .append(context.getString(R.string.address_for_remote_access))
                    .append(":\n")
                    .append(serverParams.externalIpAddress)
                    .append(":")
                    .append(port);
        }

        // The token section is always appended, even when neither address section was.
        description.append("\n\n")
                .append(context.getString(R.string.access_token))
                .append(":\n")
                .append(engineApi.getAccessToken());

        return description.toString();
    }

    public static Completable setHttpPort(CharSequence value) {
        // Checks run in order: empty, then not numeric, then engine stopped. Only after all three
        // pass is a request sent.
        if(value == null || value.length() == 0) {
            return Completable.error(new Throwable("Empty port"));
        }

        int port;
        try {
            // Any text that parseInt rejects, such as "80a", gives the number error.
            port = Integer.parseInt(value.toString());
        }
        catch(NumberFormatException e) {
            return Completable.error(new Throwable("Port must be a number"));
        }

        EngineApi engineApi = EngineApi.getInstance();
        if (!engineApi.isRunning()) {
            return Completable.error(new Throwable("Server is not running"));
        }

        // Values emitted by the engine call are dropped; the caller sees only completion or the
        // error.
        return engineApi.setHttpPort(port).ignoreElements();
    }

    public static Completable setAccessToken(CharSequence value) {
        if(value == null || value.length() == 0) {
            return Completable.error(new Throwable("Empty token"));
        }

        EngineApi engineApi = EngineApi.getInstance();
        if (!engineApi.isRunning()) {
            return Completable.error(new Throwable("Server is not running"));
        }

        // As with the port, only completion or the error reaches the caller.
        return engineApi.setAccessToken(value.toString()).ignoreElements();
    }
}
