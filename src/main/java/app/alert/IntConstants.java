/*
 * Groups public static int values, including two dialog priority levels, for package-wide use.
 */
package app.alert;

public abstract class IntConstants {
	public static int DIALOG_PRIORITY_NORMAL=10, DIALOG_PRIORITY_HIGH=20, NINETY_NINE=99;	

}
