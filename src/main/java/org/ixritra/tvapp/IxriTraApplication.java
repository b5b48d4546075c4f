/*
 * Runs once per process start, before any activity or service is created. Each component's static
 * initializer is called in sequence, and every one receives this Application as its context.
 */
package org.ixritra.tvapp;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.ixritra.client.sdk.IxriTraClient;
import org.ixritra.engine.IxriTraEngineBaseApplicationPrivate;
import org.ixritra.engine.appconfig.AppConfigWorker;
import org.ixritra.engine.controller.EngineFactoryImpl;
import org.ixritra.engine.workers.MaintainWorker;
import org.ixritra.resolver.ResolverWorker;
import org.ixritra.sdk.IxriTra;
import org.ixritra.tvprovider.tvinput.TvInputServiceImpl;

/**
 * The app's start: the SDK facade, the engine side's singleton, the TV app, and the periodic
 * workers.
 */
public class IxriTraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        IxriTra.initialize(this);
        IxriTraClient.init(this);
        // Initializes WorkManager with a default configuration only when nothing has done so yet,
        // since a second initialize call throws IllegalStateException; this happens before the
        // worker init calls below.
        if(!WorkManager.isInitialized()) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
        IxriTraEngineBaseApplicationPrivate.initialize(this);
        // The TV input service and engine factory are built here with this Application and passed
        // in.
        TvApplication.initialize(this, new TvInputServiceImpl(this), new EngineFactoryImpl(this));
        AppConfigWorker.init(this);
        MaintainWorker.init(this);
        ResolverWorker.init(this);
    }
}
