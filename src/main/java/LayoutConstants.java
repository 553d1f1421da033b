/**
 * Holds layout positions and key tables as interface constants, which are implicitly public,
 * static and final. Two positions come from helpers returning fixed values, and three limits are
 * GameConstants edges pulled in by small margins. The key arrays store character codes, so
 * cornerKeys' 49, 51, 55 and 57 are '1', '3', '7' and '9'.
 */
public interface LayoutConstants
{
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
	
    public static final int rightLimit = GameConstants.rightEdge - 5;

    public static final int bottomLimit = GameConstants.lowerY - 2;

    public static final int middleLimit = GameConstants.rightEdgeAlias - 5;

    static final int[] keypadDigits = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'};
    static final int[] choiceKeys = initChoiceKeys();
    static final int[] keypadCodesB = initKeypadCodesB();

    static int[] initChoiceKeys() {
        return new int[]{'1', '2', '3', '4'};
    }

    static int[] initKeypadCodesB() {
        return new int[]{1, 0, 2, 3};
    }

    static final int[] boxBounds = new int[]{120, 120, 54, 186};
    static final int[] slotBounds = new int[]{260, 60, 160, 160};
    static final int[] cornerKeys = new int[]{49, 51, 55, 57};
}
