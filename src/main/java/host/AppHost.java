package host;

import android.content.Context;

import com.dalvolio.pna.db.DBShare;
import com.dalvolio.pna.services.GpsService;

public interface AppHost {

    Context getContext();

    DBShare.ShareBinder getDatabase();

    // may be null where no GPS service is bound
    GpsService.GpsBinder getGpsBinder();
}
