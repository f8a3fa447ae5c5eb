/*
 * Names three trade-matching algorithms, each with an integer code; valueOf(int) maps a code back,
 * e.g. 2 gives FIFO, and an unknown code gives an empty Optional.
 */
package com.dallara.wf.senex.rt;

import java.util.Arrays;
import java.util.Optional;

public enum Algorithm
{
	LIFO (1), FIFO (2), WAC (3);

	private final int value;

	private Algorithm (int v)
	{
		value = v;
	}

	public static Optional<Algorithm> valueOf (int value)
	{
		return Arrays.stream (values ()).filter (a -> {
			return a.value == value;
		}).findFirst ();
	}
}
