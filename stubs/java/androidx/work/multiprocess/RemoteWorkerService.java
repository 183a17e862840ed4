/*
 * Stand-in for androidx.work.multiprocess.RemoteWorkerService from work-multiprocess, which no registry
 * serves here. The manifest declares it (not exported), and BridgeSteps.scheduleUpdate puts
 * its class name into the periodic update work's input data. That work runs as an ordinary worker in the
 * app's own process (see RemoteWorkManagerClient), so no client binds this service: it offers no binder.
 */
package androidx.work.multiprocess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteWorkerService extends Service {
    /** Null: Android's answer for a service that accepts no binding; nothing in the app binds it. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
