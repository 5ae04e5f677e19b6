package app.alert;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dalvolio.pna.RobolectricHost;
import com.dalvolio.pna.db.DBShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckerTest {

    @Test
    public void statusFollowsTheStoredLicenceEnd() {
        RobolectricHost.install();
        Context ctx = RobolectricHost.app();
        DBShare.ShareBinder db = RobolectricHost.db();
        assertEquals("first start", -1718, new LicenceChecker(ctx, db).licenceStatus);
        assertEquals("no database", -2, new LicenceChecker(ctx, null).licenceStatus);
        db.putSetting("pna_lizenz_bis", "bald");
        assertEquals("unreadable", -2, new LicenceChecker(ctx, db).licenceStatus);
        db.putSetting("pna_lizenz_bis", "2020-12-31");
        assertEquals("expired", -2090, new LicenceChecker(ctx, db).licenceStatus);
        db.putSetting("pna_lizenz_bis", new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()));
        assertEquals("valid to the end of its last day", -1, new LicenceChecker(ctx, db).licenceStatus);
        RobolectricHost.licensed();
        assertEquals("as a login leaves it", -1, new LicenceChecker(ctx, db).licenceStatus);
    }
}
