/*
 * Holds the ordinals 1 to 18 and converts between a one-based ordinal and a zero-based index.
 */
package app.util;

public final class IntArrayUtils
{
    public static final int[] ordinals = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};

	/**
	 * copyPrefix(3) gives {1, 2, 3}; n must be between 0 and 18.
	 */
	public static int[] copyPrefix(int n)
	{
		int[] copy = new int[n];
		System.arraycopy(ordinals, 0, copy, 0, n);
		return copy;
	}

    public static int ordinalToIndex(int ordinal)
    {
        return ordinal - 1;
    }

    public static boolean matches(int caseOrdinal, int labelOrdinal)
    {
        return caseOrdinal == labelOrdinal;
    }
}
