package org.ixritra.tvapp.utils;

import android.os.Bundle;

public interface OnActionClickListener {
    /**
     * Called when an action is clicked.
     *
     * @param categoryName The name of category to which given action belongs to
     * @param actionId     ID of the given action
     * @param extras       Extra data of the given action
     *
     * @return true to consume the event, false otherwise
     */
    public boolean onActionClick(String categoryName, int actionId, Bundle extras);
}
