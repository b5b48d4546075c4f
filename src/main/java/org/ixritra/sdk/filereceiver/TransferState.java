/*
 * Immutable record of one file transfer, filled by Gson from JSON, with value equality over all
 * eleven fields.
 */
package org.ixritra.sdk.filereceiver;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class TransferState {
    private final String id;
    private final String filename;
    private final String mime;
    private final String path;
    /**
     * size is a long, so it holds files over 2 GB; the timestamps and progress are int, so they
     * are limited to Integer.MAX_VALUE.
     */
    private final long size;
    /**
     * Gson reads these two values from the snake_case keys created_at and updated_at, while the
     * other fields use their own names.
     */
    @SerializedName("created_at")
    private final int createdAt;
    @SerializedName("updated_at")
    private final int updatedAt;
    private final boolean completed;
    private final int progress;
    private final boolean failed;
    private final String error;

    public TransferState(String id, String filename, String mime, String path, long size, int createdAt, int updatedAt, boolean completed, int progress, boolean failed, String error) {
        this.id = id;
        this.filename = filename;
        this.mime = mime;
        this.path = path;
        this.size = size;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.completed = completed;
        this.progress = progress;
        this.failed = failed;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransferState state = (TransferState) o;
        // Primitives are compared first; filename, id, path and mime are compared with equals on
        // this object's values, so they must be non-null here, while error may be null on either
        // side.
        return completed == state.completed
                && progress == state.progress
                && failed == state.failed
                && size == state.size
                && createdAt == state.createdAt
                && updatedAt == state.updatedAt
                && filename.equals(state.filename)
                && id.equals(state.id)
                && path.equals(state.path)
                && mime.equals(state.mime)
                && Objects.equals(error, state.error);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal transfers always get equal
        // hash codes.
        return Objects.hash(id, filename, mime, path, size, createdAt, updatedAt, completed, progress, failed, error);
    }
}
