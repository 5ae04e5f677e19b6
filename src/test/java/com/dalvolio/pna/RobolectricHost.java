package com.dalvolio.pna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.services.ConnectionService;
import com.dalvolio.pna.services.w4fBeaconService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app and Robolectric leaves out: one instance of each service, handed to
 * bindService() and started for startService()/startForegroundService(), and the next activity started.
 */
public final class RobolectricHost {

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private RobolectricHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** the running instance of a service, created (and made bindable) on first use */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> type) {
        Service s = services.get(type);
        if (s == null) {
            s = Robolectric.buildService(type, new Intent(app(), type)).create().get();
            services.put(type, s);
            IBinder binder = s.onBind(new Intent(app(), type));
            if (binder != null) {
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setClassName(app().getPackageName(), type.getName()),
                        new ComponentName(app(), type), binder);
            }
        }
        return (T) s;
    }

    /** makes the services bindable that every screen binds */
    public static void install() {
        endApp();
        // the package manager knows which package runs under the app's uid
        shadowOf(app().getPackageManager()).setPackagesForUid(Process.myUid(), app().getPackageName());
        // and the device has its shared storage
        ShadowEnvironment.addExternalDir("sdcard");
        service(DBShare.class);
    }

    /**
     * ends what the previous test left running (its screens, services, their timers and threads),
     * as the end of the app's process would
     */
    private static void endApp() {
        for (ActivityController<? extends Activity> c : activities) {
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
                // already finished or destroyed
            }
        }
        activities.clear();
        for (Service s : services.values()) {
            try {
                s.onDestroy();
            } catch (Throwable ignored) {
                // already destroyed
            }
        }
        services.clear();
        // statics that hold the ended DBShare's binder
        ConnectionService.db = null;
        w4fBeaconService.dbBinder = null;
        Thread.setDefaultUncaughtExceptionHandler(null); // MainActivity's crash handler ends the process
    }

    public static DBShare.ShareBinder db() {
        return (DBShare.ShareBinder) service(DBShare.class).onBind(new Intent(app(), DBShare.class));
    }

    /**
     * leaves the device as a successful login does: licensee and vehicle stored and a licence end date
     * (a year ahead) as the licence server sends it; the licence check itself stays in force
     */
    public static void licensed() {
        DBShare.ShareBinder db = db();
        db.putSetting("pna_lizenz_lizenznehmer", "Spedition Muster");
        db.putSetting("pna_lizenz_auth", "LKW-07");
        db.putSetting("pna_lizenz_bis", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
                .format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
    }

    /** pumps (real time, for the app's threads and timers) until the condition holds; false on time-out */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** runs what is due on the main looper and starts the services that were asked for */
    public static void pump() {
        Intent started;
        int id = 1;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(started, 0, id++);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waits (real time, for the app's timers) until an activity is started, and launches it */
    public static Activity nextActivity(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return launch(next);
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            activities.add(c);
            pump();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
