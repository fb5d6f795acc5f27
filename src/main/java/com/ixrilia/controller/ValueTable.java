/*
 * Holds per-controller layout data: named ids, per-entry bit lengths with their signed ranges, and
 * battery, size and version numbers. allocateNames() and allocateEntries() size the arrays and
 * must run before the arrays are filled, and setEntry() derives each entry's range from its bit
 * count.
 */
package com.ixrilia.controller;

public final class ValueTable {

	String names[];
	public int ids[];
	int minValues[];
	int maxValues[];
	int bitLengths[];
	String controllerName;
	int width;
	int height;
	int deviceType;
	int batteryMinimum;
	int count;
	int batteryMaximum;
	int entryCount;
	int offset;
	int batteryWarning;
	int versionMajor;
	int versionMinor;
	int versionPatch;
	int limit;

	ValueTable() {
	}

	final void allocateNames(int numNames) {
		count = numNames;
		// With zero names, names and ids stay unallocated.
		if (numNames > 0) {
			names = new String[numNames];
			ids = new int[numNames];
		}
	}

	final void allocateEntries(int numEntries) {
		entryCount = numEntries;
		bitLengths = new int[numEntries];
		minValues = new int[numEntries];
		maxValues = new int[numEntries];
	}

	/**
	 * Stores the signed range of a value of the given bits, so 8 gives -128 to 127. powerOfTwo(2, n)
	 * yields 2^n for n of 1 or more.
	 */
	final void setEntry(int index, int bits) {
		bitLengths[index] = bits;
		minValues[index] = minValue(bits);
		maxValues[index] = maxValue(bits);
	}

	private static int minValue(int i) {
		return -powerOfTwo(2, i - 1);
	}

	private static int maxValue(int i) {
		return powerOfTwo(2, i - 1) - 1;
	}

	private static int powerOfTwo(int i, int j) {
		int k = 2;
		for (int l = 1; l < j; l++)
			k <<= 1;

		return k;
	}
}
