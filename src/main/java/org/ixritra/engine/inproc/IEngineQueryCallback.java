package org.ixritra.engine.inproc;

import android.os.RemoteException;

/**
 * What the in-process engine asks of the app about the app and the device; EngineService holds
 * the one that answers.
 */
public interface IEngineQueryCallback {
    String getExternalStoragePublicDirectory(String type) throws RemoteException;

    String getAceCastStatus() throws RemoteException;

    String getDisplayLanguage() throws RemoteException;

    String getAppInfo() throws RemoteException;

    int getAppVersionCodeById(String appId) throws RemoteException;

    boolean isMobileNetwork() throws RemoteException;

    int getEngineVersionCode() throws RemoteException;

    String getLocale() throws RemoteException;

    String signRequest(String requestHash) throws RemoteException;
}
