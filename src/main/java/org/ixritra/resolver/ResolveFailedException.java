/*
 * Checked, message-less exception from a provider's getRemoteConfig, which Resolver.update
 * catches.
 */
package org.ixritra.resolver;

public class ResolveFailedException extends Exception {
}
