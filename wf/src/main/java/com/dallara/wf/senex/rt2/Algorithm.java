package com.dallara.wf.senex.rt2;

import java.util.Arrays;
import java.util.Optional;

public enum Algorithm {
    LIFO(1),    // Last in, first out
    FIFO(2),    // First in, first out
    WAC(3);     // Average cost

    private final int value;

    private Algorithm(int value) {
        this.value = value;
    }

    /**
     * Looks up by the numeric code; an unknown code yields an empty Optional, not an exception.
     */
    public static Optional<Algorithm> valueOf(int value) {
        return Arrays.stream(Algorithm.values())
                .filter(a -> a.value == value)
                .findFirst();
    }
}
