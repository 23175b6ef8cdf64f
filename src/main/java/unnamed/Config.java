package unnamed;

/** The SMS offer's price and numbers. The service number is a placeholder, not a real operator's. */
public final class Config {
	/** The price of one message in tenths of a yuan. */
	public static int unitPrice = 10;
	public static String serviceCode = "GAME";
	public static String serviceNumber = "00000";

	/** The price of one message, with " yuan" when asked. */
	public static String priceText(boolean withUnit) {
		String text = unitPrice / 10 + "." + unitPrice % 10;
		return withUnit ? text + " yuan" : text;
	}
}
