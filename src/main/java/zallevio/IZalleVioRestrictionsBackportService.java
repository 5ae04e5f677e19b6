package zallevio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IZalleVioRestrictionsBackportService extends IInterface {

	public void setCallback(IZalleVioRestrictionsBackportCallback callback);

	public abstract static class Stub extends Binder implements IZalleVioRestrictionsBackportService {

		public Stub() {
			this.attachInterface(this, "androidx.core.app.unusedapprestrictions.IZalleVioRestrictionsBackportService");
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if(code != 1) {
				if(code != 1598968902) {
					return super.onTransact(code, data, reply, flags);
				} else {
					reply.writeString("androidx.core.app.unusedapprestrictions.IZalleVioRestrictionsBackportService");
					return true;
				}
			} else {
				data.enforceInterface("androidx.core.app.unusedapprestrictions.IZalleVioRestrictionsBackportService");
				this.setCallback(IZalleVioRestrictionsBackportCallback.Stub.asInterface(data.readStrongBinder()));
				return true;
			}
		}


	}
}
