/*
 * Holds the single process-wide record of which menu item is current and exposes its action code.
 */
package org.ixritra.tvapp.main;

import org.ixritra.tvapp.model.MenuItem;

public class SuboptionsPresenter {

    public static final String TAG = "SuboptionsPresenter";
    private static SuboptionsPresenter menuPresenter;
    private MenuItem mCurrentMenuItem = null;

    private SuboptionsPresenter() {}

    /**
     * Creates the one instance lazily, checking again under the class lock so concurrent first
     * calls share it.
     */
    public static SuboptionsPresenter getInstance() {
        if (menuPresenter == null) {
            synchronized (SuboptionsPresenter.class) {
                if(menuPresenter == null) {
                    menuPresenter = new SuboptionsPresenter();
                }
            }
        }

        return menuPresenter;
    }

    void setCurrentMenuItem(MenuItem item) {
        mCurrentMenuItem = item;
    }

    MenuItem getCurrentMenuItem() {
        return mCurrentMenuItem;
    }

    /**
     * Returns -1 when no item is set, otherwise the item's action.
     */
    int getCurrentAction() {
        return mCurrentMenuItem == null ? -1 : mCurrentMenuItem.getAction();
    }
}
