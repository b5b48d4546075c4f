/*
 * Describes how a channel's media is reached: a fixed key plus either a transport file descriptor
 * (infohash, content id, URL) or a direct media URL. The Builder creates the transport
 * descriptor's builder only when one of its fields is set. As a result, a descriptor built with
 * only a direct URL has no transport descriptor, and its infohash, content id and transport URL
 * getters return null.
 */
package org.ixritra.tvapp.model;

import java.util.Locale;

import org.ixritra.sdk.controller.api.TransportFileDescriptor;

public class MediaDescriptor {
    private final String mKey;
    private TransportFileDescriptor mTransportFileDescriptor;
    private String mDirectMediaUrl;

    public MediaDescriptor(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public String getDirectMediaUrl() {
        return mDirectMediaUrl;
    }

    public String getInfohash() {
        // The null check covers descriptors built without any transport field, for example new
        // Builder("k").setDirectMediaUrl("u").build().
        return mTransportFileDescriptor == null ? null : mTransportFileDescriptor.getInfohash();
    }

    public String getContentId() {
        return mTransportFileDescriptor == null ? null : mTransportFileDescriptor.getContentId();
    }

    public String getTransportFileUrl() {
        return mTransportFileDescriptor == null ? null : mTransportFileDescriptor.getUrl();
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),"MediaDescriptor<key=%s infohash=%s cid=%s url=%s direct=%s>",
                getKey(), getInfohash(), getContentId(), getTransportFileUrl(), getDirectMediaUrl());
    }

    public static class Builder {
        private MediaDescriptor mMediaDescriptor;
        private TransportFileDescriptor.Builder mBuilder;

        public Builder(String key) {
            mMediaDescriptor = new MediaDescriptor(key);
        }

        /**
         * Created on first use, so build() can tell whether any transport field was set, even if
         * that value was null.
         */
        private TransportFileDescriptor.Builder getBuilder() {
            if(mBuilder == null) {
                mBuilder = new TransportFileDescriptor.Builder();
            }
            return mBuilder;
        }

        public Builder setInfohash(String value) {
            getBuilder().setInfohash(value);
            return this;
        }

        public Builder setContentId(String value) {
            getBuilder().setContentId(value);
            return this;
        }

        public Builder setTransportFileUrl(String value) {
            getBuilder().setUrl(value);
            return this;
        }

        public Builder setDirectMediaUrl(String value) {
            // This writes straight into the instance that build() will return.
            mMediaDescriptor.mDirectMediaUrl = value;
            return this;
        }

        /**
         * Each call returns the same instance and rebuilds its transport descriptor, so setters
         * called after build() still change the object already handed out.
         */
        public MediaDescriptor build() {
            if(mBuilder != null) {
                mMediaDescriptor.mTransportFileDescriptor = mBuilder.build();
            }
            return mMediaDescriptor;
        }
    }
}
