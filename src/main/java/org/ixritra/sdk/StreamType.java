/*
 * Two constants, LIVE and VOD, naming a stream's kind.
 */
package org.ixritra.sdk;

public enum StreamType {
    LIVE,
    VOD
}
