/*
 * Shows a non-cancelable alert with the old-license message and a single OK button. Pressing OK
 * starts the LogIn activity and then finishes the hosting activity, so the user cannot go back to
 * it.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvolio.pna.LogIn;
import com.dalvolio.pna.R;

public class OldLicenseDialogFragment extends DialogFragment {

	private void startLogin(DialogInterface dialog, final int id) {
		Log.w("w4s:OldLiceDialog", " startActivity LogIn");
		Intent intent = new Intent(this.getActivity(), LogIn.class);
		this.getActivity().startActivity(intent);
		this.getActivity().finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes such as rotation instead of
		// re-creating it.
		this.setRetainInstance(true);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setIcon(R.drawable.alert).setMessage(this.getString(R.string.alert_old_license)).setCancelable(false).setPositiveButton("OK",
				(DialogInterface dialog, int id) -> {
					OldLicenseDialogFragment.this.startLogin(dialog, id);
				});
		AlertDialog dialog = builder.create();
		return dialog;
	}

}
