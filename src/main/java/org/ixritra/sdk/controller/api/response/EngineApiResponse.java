package org.ixritra.sdk.controller.api.response;

/**
 * The engine API's envelope: {"result": ..., "error": {"message": ...}}.
 */
public class EngineApiResponse<T> {
    public T result;
    public Error error;

    public static class Error {
        public String message;
    }
}
