package app.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.services.ConnectionService;
import com.dalvolio.pna.services.GpsService;

import net.mellalio.DbActivity;

/** base of the app's screens: keeps the inflated layout and hands on the services of its DbActivity */
public abstract class BaseFragment extends Fragment {

    private static final String LOG_TAG = "w4s:BaseFragment";

    private LayoutInflater inflater;
    private View rootView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // calls onDbReady() once the DB service is bound and the fragment is resumed
    private final Runnable dbReadyCheck = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || !isResumed()) {
                return;
            }
            if (getDb() == null) {
                handler.postDelayed(this, 200);
                return;
            }
            try {
                onDbReady();
            } catch (Throwable t) {
                Log.e(LOG_TAG, LOG_TAG + " onDbReady error: " + t.getMessage(), t);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return rootView;
    }

    protected View inflateLayout(int layout, ViewGroup container) {
        LayoutInflater li = inflater != null ? inflater : getLayoutInflater();
        rootView = li.inflate(layout, container, false);
        return rootView;
    }

    public View getRootView() {
        return rootView;
    }

    private DbActivity getDbActivity() {
        return getActivity() instanceof DbActivity ? (DbActivity) getActivity() : null;
    }

    public DBShare.ShareBinder getDb() {
        DbActivity activity = getDbActivity();
        return activity == null ? null : activity.getDbService();
    }

    public GpsService.GpsBinder getGps() {
        DbActivity activity = getDbActivity();
        return activity == null ? null : activity.getGpsService();
    }

    public ConnectionService.LocalBinder getCommu() {
        DbActivity activity = getDbActivity();
        return activity == null ? null : activity.getCommuService();
    }

    public String getImei() {
        DbActivity activity = getDbActivity();
        return activity == null ? null : activity.getImei();
    }

    /** called once the DB service is bound and the fragment is resumed */
    public void onDbReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(dbReadyCheck);
        handler.post(dbReadyCheck);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(dbReadyCheck);
        super.onPause();
    }
}
