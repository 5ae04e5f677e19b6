package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IZalleVioRestrictionsBackportCallback extends IInterface {

	abstract public static class Stub extends Binder implements IZalleVioRestrictionsBackportCallback {

		public static IZalleVioRestrictionsBackportCallback asInterface(IBinder obj) {
			if(obj == null) {
				return null;
			} else {
				IInterface iin = obj.queryLocalInterface("androidx.core.app.unusedapprestrictions.IZalleVioRestrictionsBackportCallback");
				return (iin != null && iin instanceof IZalleVioRestrictionsBackportCallback?(IZalleVioRestrictionsBackportCallback)iin:new IZalleVioRestrictionsBackportCallback.Stub.Proxy(obj));
			}
		}

		private static class Proxy implements IZalleVioRestrictionsBackportCallback {

			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return this.remote;
			}


		}
	}
}
