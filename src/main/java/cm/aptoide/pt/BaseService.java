/*
 * Lets Service subclasses reach the ApplicationComponent held by the AptoideApplication obtained
 * from their application context.
 */
package cm.aptoide.pt;

import android.app.Service;

import cm.aptoide.pt.stub.AptoideApplication;

public abstract class BaseService extends Service {

  public ApplicationComponent getApplicationComponent() {
    return AptoideApplication.getInstance(getApplicationContext()).getApplicationComponent();
  }
}
