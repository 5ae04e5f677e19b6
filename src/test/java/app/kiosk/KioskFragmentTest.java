package app.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.emergency.PnaStatus;
import com.dalvolio.pna.MainActivity;
import com.dalvolio.pna.R;
import com.dalvolio.pna.RobolectricHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** the Extras grid: the apps the kiosk allows */
@RunWith(RobolectricTestRunner.class)
public class KioskFragmentTest {

    private Application app;
    private Activity main;

    @Before
    public void licensedWithKiosk() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        app = RobolectricHost.app();
        RobolectricHost.db().setBoolean("pna_kiosk_function", true);
        RobolectricHost.db().setBoolean("pna_tel_btn", false);
        install("com.example.maps", "Karten");
        install("com.example.notes", "Notizen");
        install("com.example.scanner", "Scanner");
        install("com.android.contacts", "Kontakte");
    }

    @Test
    public void listsTheAllowedAppsByLabelAndStartsTheTappedOne() throws Exception {
        install("com.android.phone", "Telefon");
        RobolectricHost.db().putSetting("pna_sos_tel", "+49301234567");
        RobolectricHost.db().putSetting("pna_allowed_csv", "com.example.notes,com.example.maps");
        openExtras();
        assertEquals(Arrays.asList("Karten", "Kontakte", "Notizen", app.getString(R.string.reset_button), "Telefon"), labels());

        cell("Karten").performClick();
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void appsThatAreGoneAreDropped() throws Exception {
        RobolectricHost.db().putSetting("pna_allowed_csv", "com.android.phone,com.example.maps,com.example.scanner");
        openExtras();
        assertEquals(Arrays.asList("Karten", "Scanner", app.getString(R.string.reset_button)), labels());
        assertEquals("com.example.maps,com.example.scanner", RobolectricHost.db().getString("pna_allowed_csv", ""));

        shadowOf(app.getPackageManager()).deletePackage("com.example.scanner");
        shadowOf(app).checkActivities(true);
        cell("Scanner").performClick();
        RobolectricHost.pump();
        assertEquals(app.getString(R.string.toast_app_not_started), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Karten", app.getString(R.string.reset_button)), labels());
    }

    @Test
    public void noResetButtonOnceTheStateRestrictsIt() throws Exception {
        RobolectricHost.db().putSetting("pna_allowed_csv", "com.example.maps");
        openExtras();
        assertEquals(Arrays.asList("Karten", app.getString(R.string.reset_button)), labels());

        RobolectricHost.db().setInt("pna_status", PnaStatus.PNA_SCHARF.getCode());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dalvolio.pna.on_lock_unlock"));
        RobolectricHost.pump();
        assertEquals(Arrays.asList("Karten"), labels());
    }

    private void openExtras() throws InterruptedException {
        main = RobolectricHost.launch(new Intent(app, MainActivity.class));
        assertTrue(RobolectricHost.await(() -> extrasButton() != null, 10000));
        extrasButton().performClick();
        assertTrue(RobolectricHost.await(() -> !labels().isEmpty(), 10000));
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    private View extrasButton() {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, KioskFragment.class.getName(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        ViewGroup grid = main.findViewById(R.id.l_root);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            labels.add(((Button) grid.getChildAt(i).findViewById(R.id.app_button)).getText().toString());
        }
        return labels;
    }

    private Button cell(String label) {
        ViewGroup grid = main.findViewById(R.id.l_root);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button b = grid.getChildAt(i).findViewById(R.id.app_button);
            if (b.getText().toString().equals(label)) {
                return b;
            }
        }
        throw new AssertionError("no cell " + label);
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName start = new ComponentName(pkg, pkg + ".Start");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(start);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(start, launcher);
    }
}
