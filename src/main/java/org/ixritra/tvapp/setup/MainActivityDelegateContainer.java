/*
 * Hands out the MainActivityContract implementation a component delegates to.
 */
package org.ixritra.tvapp.setup;

public interface MainActivityDelegateContainer {
    MainActivityContract getMainActivityDelegate();
}
