package com.mivorio.dev674155.app689954;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application base class: the push service is not
 * available here, so it registers nothing.
 */
public class AirBopApplication extends Application {
}
