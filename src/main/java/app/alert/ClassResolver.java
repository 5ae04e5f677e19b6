package app.alert;

import app.emergency.EmergencyFragment;
import app.gpstest.GpsTestFragment;
import app.kiosk.KioskFragment;
import app.messages.ArchiveFragment;
import app.messages.GasolineFragment;
import app.messages.IncomingMessageFragment;
import app.messages.IncomingMsgFragment;
import app.messages.OutgoingMessageFragment;
import app.messages.PredefinedListFragment;
import app.messages.WriteMessageFragment;
import app.settings.PnaBasicSettingsFragment;

public abstract class ClassResolver {

	private static final Class<?>[] FRAGMENTS = {
		EmergencyFragment.class, KioskFragment.class, PnaBasicSettingsFragment.class, GpsTestFragment.class,
		IncomingMsgFragment.class, IncomingMessageFragment.class, ArchiveFragment.class, OutgoingMessageFragment.class,
		PredefinedListFragment.class, WriteMessageFragment.class, GasolineFragment.class
	};

	/**
	 * fragment class for pna_start_fragment or "goto fragment:<name>"; full or simple name, old names too
	 * @return null when the name names no fragment of this app (e.g. the default value "1")
	 */
	public static Class<?> resolveClass(String name) {
		if (name == null) {
			return null;
		}
		String simple = name.trim();
		simple = simple.substring(simple.lastIndexOf('.') + 1);
		if (simple.equals("MessageListFragment")) {
			simple = "IncomingMsgFragment";
		} else if (simple.equals("MsgOutListFragment")) {
			simple = "ArchiveFragment";
		}
		for (Class<?> cls : FRAGMENTS) {
			if (cls.getSimpleName().equals(simple)) {
				return cls;
			}
		}
		android.util.Log.w("w4s:ClassResolver", "w4s:ClassResolver unknown fragment: " + name);
		return null;
	}
}
