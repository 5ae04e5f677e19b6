package app.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Shows one dialog at a time: a new dialog only comes up when no dialog of equal or higher
 * priority (IntConstants.DIALOG_PRIORITY_NORMAL, IntConstants.DIALOG_PRIORITY_HIGH) is showing. Callers create new instances, so the
 * dialog on screen and its priority are kept static.
 */
public class DisplayOverlayDialog {

	private static AlertDialog currentDialog = null;
	private static Activity currentActivity = null;
	private static int currentPriority = 0;

	private final Activity activity;
	private AlertDialog dialog = null;

	public DisplayOverlayDialog(Activity activity) {
		this.activity = activity;
	}

	public boolean showIfHigherPriority(AlertDialog.Builder builder, int priority) {
		refresh();
		if (currentDialog != null && currentPriority >= priority) {
			Log.d("w4s:DisplayOverlayDialog", "w4s:DisplayOverlayDialog not shown: priority " + priority + " <= showing " + currentPriority);
			return false;
		}
		if (currentDialog != null) {
			dismiss(currentDialog);
		}
		try {
			dialog = builder.create();
			dialog.show();
		} catch (Throwable t) {
			Log.e("w4s:DisplayOverlayDialog", "w4s:DisplayOverlayDialog error showing dialog: " + t.getMessage());
			dialog = null;
			return false;
		}
		currentDialog = dialog;
		currentActivity = activity;
		currentPriority = priority;
		return true;
	}

	public void destroy() {
		if (dialog != null) {
			dismiss(dialog);
			if (dialog == currentDialog) {
				clear();
			}
			dialog = null;
		}
	}

	/** forgets the static dialog and its priority when it is gone (dismissed, or its activity ended) */
	public void refresh() {
		if (currentDialog != null && (!currentDialog.isShowing() || currentActivity == null
				|| currentActivity.isFinishing() || currentActivity.isDestroyed())) {
			Log.d("w4s:DisplayOverlayDialog", "w4s:DisplayOverlayDialog stale dialog of priority " + currentPriority + " cleared");
			dismiss(currentDialog);
			clear();
		}
	}

	private static void dismiss(AlertDialog d) {
		try {
			if (d.isShowing()) d.dismiss();
		} catch (Throwable t) {
			Log.e("w4s:DisplayOverlayDialog", "w4s:DisplayOverlayDialog error dismissing dialog: " + t.getMessage());
		}
	}

	private static void clear() {
		currentDialog = null;
		currentActivity = null;
		currentPriority = 0;
	}
}
