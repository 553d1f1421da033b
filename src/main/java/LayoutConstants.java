public interface LayoutConstants
{
	/**
	 * These values are computed once when the interface is initialized.
	 */
	public static final int rightSoftKeyX = computeRightSoftKeyX();
	public static final int softKeyLabelY = computeSoftKeyLabelY();

	static int computeRightSoftKeyX()
	{
		return 237;
	}

	static int computeSoftKeyLabelY()
	{
		return 315;
	}
	
}
