package org.ixritra.sdk.notification;

/**
 * A link to open in a browser: its URL and which browser ("default").
 */
public class BrowserIntentData {
    public final String url;
    public final String browser;

    public BrowserIntentData(String url, String browser) {
        this.url = url;
        this.browser = browser;
    }
}
