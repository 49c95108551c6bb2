package com.valbevan.fusionreactor.toolkit;

import java.util.Collection;

public class LongUtils{

	/**
	 * Compares two {@code long} values numerically. The value returned is identical to what would be
	 * returned by:
	 * 
	 * <pre>
	 * <code>
	 *    Long.valueOf(x).compareTo(y)
	 * </code>
	 * </pre>
	 * 
	 * @param x The first {@code long} to compare
	 * @param y The second {@code long} to compare
	 * @return The value <code>0</code> if <code>x == y</code> The value <code>-1</code> if
	 *         <code>x < y</code> The value <code>1</code> if <code>x > y</code>
	 */
	public static int compare(long x, long y){
		// Uses comparisons rather than subtraction, so x - y overflow cannot flip the sign.
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	/**
	 * Returns a hash code for a {@code long} value, the same as {@link Long#hashCode()}.
	 * 
	 * @return A hash code value for the given <code>long</code> value.
	 */
	public static int hashCode(long value){
		// Folds the high 32 bits into the low ones, e.g. 0x100000001L gives 0.
		return (int) (value ^ (value >>> 32));
	}

	/**
	 * Converts a <tt>collection</tt> of <code>Long</code>s to a <code>long</code> array.
	 * 
	 * @param collection - the <tt>Collection of Long</tt>s to convert
	 * @return a <code>long []</code> array
	 * @throws NullPointerException if collection is <code>null</code>
	 */
	public static long[] toArray(Collection<Long> collection){
		if(collection == null){
			throw new NullPointerException("collection is null");
		}
		Object[] objectArr = collection.toArray();
		int length = objectArr.length;
		long[] arr = new long[length];
		for(int i = 0; i < length; i++){
			// A null element throws NullPointerException when unboxed; elements are copied in the
			// collection's iteration order.
			arr[i] = (long) ((Long) objectArr[i]);
		}
		return arr;
	}
}
