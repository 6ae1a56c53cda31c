/*
 * Application subclass that, at process start, sets up MultiDex, an image loader, static handles
 * to resources and the context, and several singletons.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.picasso.Picasso;

public class MivorioApplication extends AirBopApplication {
    private Picasso imageLoader;
    private static Resources resources;
    static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after super.attachBaseContext, since MultiDex needs the base context
        // before classes in secondary dex files can load.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.imageLoader = Picasso.with(this);
        // These statics stay null until onCreate runs, so any code that reads them earlier sees
        // null.
        MivorioApplication.resources = this.getResources();
        MivorioApplication.appContext = this.getApplicationContext();
        // touching the singletons creates their instances
        final AppManager prestart = AppManager.Holder.INSTANCE;
        final AppManager stats = AppManager.Holder.INSTANCE;
        final AppManager fb = AppManager.Holder.INSTANCE;
        final AppManager fire = AppManager.Holder.INSTANCE;
        AdManager.initialize(this);
        final SessionManager sessionStart = SessionManager.Holder.INSTANCE;
        final SessionManager sessionDisplay = SessionManager.Holder.INSTANCE;
    }
}
