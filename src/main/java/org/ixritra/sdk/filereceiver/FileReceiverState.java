/*
 * Snapshot of the file receiver's transfer list, with equality and hashing based on the list
 * contents.
 */
package org.ixritra.sdk.filereceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileReceiverState {
    private final List<TransferState> transfers;

    public static FileReceiverState empty() {
        return new FileReceiverState(new ArrayList<>());
    }

    public FileReceiverState(List<TransferState> transfers) {
        // Keeps the caller's list reference without copying it.
        this.transfers = transfers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileReceiverState state = (FileReceiverState) o;
        // Order matters: equal lists need matching TransferState elements, compared with
        // TransferState.equals, in the same positions.
        return transfers.equals(state.transfers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transfers);
    }

    @Override
    public String toString() {
        // Prints only the transfer count, not the entries themselves.
        return "FileReceiverState{" +
                "countTransfers=" + transfers.size() +
                '}';
    }
}
