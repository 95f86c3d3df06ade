package unnamed;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must promise to run in the foreground (API 26). */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
