/*
 * Reads the storage system's product settings through SJcEnvUty.getValue, which is
 * package-private; an unset value comes back as an empty string, not null.
 */
package lanvivan.sn2.com.utility;

/**
 * The storage system's product data, read from the SN environment as SJcEnvUty reads it.
 */
public class SJcProductUty
{
	/**
	 * Returns the model code, e.g. "20" (PRODUCT_MODEL).
	 */
	public static String getModel()
	{
		return SJcEnvUty.getValue("PRODUCT_MODEL");
	}

	/**
	 * Returns the serial number as set, e.g. "400001" (PRODUCT_SERIAL_NUMBER).
	 */
	public static String getSerialNumber()
	{
		return SJcEnvUty.getValue("PRODUCT_SERIAL_NUMBER");
	}
}
