// Stand-in for the push service's Application base class, which is not rebuilt here: a plain
// Application that registers for no push messages.
package com.mivorio.dev137436.app258891;

import android.app.Application;

public class AirBopApplication extends Application {
}
