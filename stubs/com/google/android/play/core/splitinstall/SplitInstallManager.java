// Stand-in for Play Core's SplitInstallManager (not served by a registry): nothing is
// downloaded; a requested module counts as installed at once (remembered in the app's own
// preferences) and registered listeners hear INSTALLED.
package com.google.android.play.core.splitinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {
    private static final String PREFS = "split_install_stand_in";
    private static final String KEY = "installedModules";
    private static final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private static int lastSessionId;

    private final Context context;

    SplitInstallManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(prefs().getStringSet(KEY, new HashSet<>()));
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Marks the modules installed and reports INSTALLED to the listeners; answers the session id. */
    public Task<Integer> startInstall(SplitInstallRequest request) {
        Set<String> installed = getInstalledModules();
        installed.addAll(request.getModuleNames());
        prefs().edit().putStringSet(KEY, installed).apply();
        final int sessionId;
        synchronized (SplitInstallManager.class) {
            sessionId = ++lastSessionId;
        }
        final SplitInstallSessionState state = new SplitInstallSessionState(
                SplitInstallSessionStatus.INSTALLED, 0);
        Runnable notify = () -> {
            List<SplitInstallStateUpdatedListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (SplitInstallStateUpdatedListener l : copy) {
                l.onStateUpdate(state);
            }
        };
        if (Looper.getMainLooper() == null) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
        return Tasks.forResult(sessionId);
    }

    /** Forgets the modules at once. */
    public Task<Void> deferredUninstall(List<String> moduleNames) {
        Set<String> installed = getInstalledModules();
        installed.removeAll(moduleNames);
        prefs().edit().putStringSet(KEY, installed).apply();
        return Tasks.forResult(null);
    }
}
