package lanvivan.client.base;

/**
 * Constants of the main window: the banner's images of lanvivan/client/base/image for each OEM
 * type, in the order vendor icon, background, convergence logo.
 */
public interface RJbConst {

	/** Images of the default OEM type. */
	String[] Image_HIJ = {"vender.png", "background.png", "logo.png"};

	/** Images of OEM type 2. */
	String[] Image_HIE = Image_HIJ;

	/** Images of OEM type 3. */
	String[] Image_HPJ = Image_HIJ;

	/** Images of OEM type 4. */
	String[] Image_HPE = Image_HIJ;
}
