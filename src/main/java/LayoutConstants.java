public interface LayoutConstants
{
	/**
	 * These values are computed once when the interface is initialized.
	 */
	public static final int originX = computeOriginX();
	public static final int originY = computeOriginY();

	static int computeOriginX()
	{
		return 237;
	}

	static int computeOriginY()
	{
		return 315;
	}
	
}
