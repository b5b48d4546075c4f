/*
 * Start and finish callbacks for async HTTP tasks, matched by action id.
 */
package org.ixritra.sdk.interfaces;

import java.util.Map;

public interface IHttpAsyncTaskListener {
    void onHttpAsyncTaskStart(int actionId);

    void onHttpAsyncTaskFinish(int actionId, String error, Map<String,Object> params);
}
