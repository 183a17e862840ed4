/*
 * Ties this service's lifetime to shared CoreForeground state, which is only read and written
 * under CoreForeground.lock. onCreate registers the instance and promotes it when holders exist.
 * onStartCommand stops when none remain. onTimeout drops foreground status. onDestroy clears the
 * registration only if it still points here.
 */
package io.nekohasekai.sagernet.bg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.nekohasekai.sagernet.ktx.Logs;

public final class CoreService extends Service {
    public IBinder onBind(Intent intent) {
        // Returning null means binding yields no binder, so the service is only started.
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Object lock = CoreForeground.lock;
        synchronized (lock) {
            try {
                CoreForeground.service = this;
                if (!CoreForeground.holders.isEmpty()) {
                    CoreForeground.promote(this);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public void onDestroy() {
        Object lock = CoreForeground.lock;
        synchronized (lock) {
            try {
                // Keeps an old instance being destroyed from clearing a newer one that has already
                // registered.
                if (CoreForeground.service == this) {
                    CoreForeground.service = null;
                    CoreForeground.started = false;
                    CoreForeground.foreground = false;
                    if (!CoreForeground.holders.isEmpty()) {
                        // Reached only when holders still exist after this instance has gone away.
                        CoreForeground.show();
                    }
                }
            } catch (Throwable e) {
                throw e;
            }
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onTimeout(int startId, int fgsType) {
        Object lock = CoreForeground.lock;
        synchronized (lock) {
            try {
                Logs.w("core service: foreground time limit reached");
                if (CoreForeground.foreground) {
                    try {
                        // Failures are ignored so that the flags below are still reset.
                        stopForeground(STOP_FOREGROUND_DETACH);
                    } catch (Throwable ignored) {
                    }
                }
                CoreForeground.foreground = false;
                if (CoreForeground.started) {
                    stopSelf();
                }
                CoreForeground.started = false;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        Object lock = CoreForeground.lock;
        synchronized (lock) {
            try {
                if (CoreForeground.holders.isEmpty()) {
                    // Passing startId stops the service only if this is its most recent start.
                    stopSelf(startId);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
        // A killed service is not recreated until it is started again.
        return START_NOT_STICKY;
    }
}
