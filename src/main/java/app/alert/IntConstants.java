package app.alert;

public abstract class IntConstants {
	public static int TEN=10, TWENTY=20, NINETY_NINE=99;	

}
