/*
 * Maps single-bit warning codes to named warnings. fromCode scans values() and returns WARNING_OFF
 * for any code without an exact match, including combined bits such as 0x03.
 */
package app.emergency;

public enum WarningType {
	/**
	 * no warning
	 */
	WARNING_OFF(0x00),
	/**
	 * battery low
	 */
	WARNING_BAT_LOW(0x01),
	WARNING_NET_BAD(0x02),

	WARNING_24h_UNSCHARF(0x04),
	/**
	 * battery very low
	 */
	WARNING_BAT_VERY_LOW(0x08),
	WARNING_NO_GATE(0x010),
	WARNING_GATE_ID(0x020),
	WARNING_SIM(0x040)
	;

	private final int code;

	WarningType(int code) {
		this.code = code;
	}

	public static WarningType fromCode(int code) {
		WarningType warning = WARNING_OFF;
		for (WarningType enumItem : WarningType.values()) {
			if (code == enumItem.getCode()) {
				warning = enumItem;
				break;
			}
		}

		return warning;

	}

	public int getCode() {
		return code;
	}

}
