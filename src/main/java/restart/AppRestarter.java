package restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvolio.pna.Splash;

/**
 * startet die App neu wie der Exception-Handler der MainActivity: FINISH an alle, Splash per AlarmManager
 * in etwa 2 Sekunden, dann wird der Prozess beendet.
 */
public class AppRestarter {

    private static final String TAG = "w4s:AppRestarter";

    /**
     * @param force true: auch neu starten, wenn der letzte Neustart weniger als 10 Sekunden her ist
     *              (vom Gate befohlener Neustart); false: dann nicht neu starten (Schutz vor Neustart-Schleifen)
     */
    public AppRestarter(Context context, boolean force) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        SharedPreferences settings = app.getSharedPreferences("pre_db_settings", Context.MODE_PRIVATE);
        long millis = settings.getLong("last_uncaught_exception", 0);
        long current = System.currentTimeMillis();
        if (!force && (current - millis) <= 10000) {
            Log.e(TAG, TAG + " NO RESTART as last restart is less than 10 seconds before!");
            return;
        }

        try {
            Intent local = new Intent();
            local.setAction("com.dalvolio.pna.FINISH");
            local.putExtra("update", true);
            // synchron, damit die Empfänger noch vor dem Ende des Prozesses laufen
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(local);
        } catch (Throwable t) {
            Log.e(TAG, TAG + " error sending FINISH: " + t.getClass().getSimpleName());
        }

        try {
            AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(app, Splash.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000,
                    PendingIntent.getActivity(app, 0, i, PendingIntent.FLAG_IMMUTABLE));
            settings.edit().putLong("last_uncaught_exception", current).commit();
            Log.w(TAG, TAG + " restart LiFa (Alarmmanager) in about 2 seconds");
        } catch (Throwable t) {
            Log.e(TAG, TAG + " error scheduling restart: " + t.getClass().getSimpleName());
        }

        Process.killProcess(Process.myPid());
    }
}
