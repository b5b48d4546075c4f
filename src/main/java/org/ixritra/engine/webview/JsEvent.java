/*
 * Gson serializes the private fields name and data. Gson leaves out null fields by default, so an
 * event built without data gives e.g. {"name":"purchase_success"}.
 */
package org.ixritra.engine.webview;

import com.google.gson.Gson;

/**
 * An event for a page's appBridge.handleEvent: its name and its data, as JSON.
 */
public class JsEvent {
    private final String name;
    private final Object data;

    private JsEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The type parameter only types data(); build() stores the value as a plain Object.
     */
    public static class Builder<T> {
        private final String mName;
        private T mData;

        public Builder(String name) {
            mName = name;
        }

        public Builder<T> data(T data) {
            mData = data;
            return this;
        }

        public JsEvent build() {
            return new JsEvent(mName, mData);
        }
    }
}
