package org.ixritra.engine.state;

/**
 * Where an app install that the engine app started stands.
 */
public class InstallerState {
}
