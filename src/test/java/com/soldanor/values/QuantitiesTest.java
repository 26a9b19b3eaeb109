/*
 * Checks the arithmetic, comparison and conversion helpers of Quantities for counts, times,
 * lengths and offsets. Each value is built with an xxxOf factory and read back with xxxValue or
 * xxxInt.
 */
package com.soldanor.values;

import static com.soldanor.values.Quantities.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QuantitiesTest {

    @Test
    void arithmeticComparisonsAndConversions() {
        assertEquals(7, countValue(addCount(countOf(3), countOf(4))));
        assertEquals(-1, countValue(subtractCount(countOf(3), countOf(4))));
        assertEquals(15, countValue(scaleCount(countOf(3), 5)));
        // 2^32 + 5 narrowed to an int gives 5, so countInt keeps only the low 32 bits.
        assertEquals(5, countInt(countOf((1L << 32) + 5)));

        // 10 divided by 3 gives 3, so the division truncates.
        assertEquals(3, timeValue(divideTime(timeOf(10), 3)));
        // 4 + 5 - 3 = 6.
        assertEquals(6, timeValue(subtractTime(addTime(timeOf(4), timeOf(5)), timeOf(3))));
        assertTrue(isTimeAfter(timeOf(2), timeOf(1)));
        // The comparisons are strict: 2 is not before 2, and zero is non-negative but not
        // positive.
        assertFalse(isTimeBefore(timeOf(2), timeOf(2)));
        assertFalse(isTimePositive(TIME_ZERO));
        assertTrue(isTimeNonNegative(TIME_ZERO));

        Length length = subtractLength(addLength(lengthOf(10), lengthOf(5)), lengthOf(3));
        // 10 + 5 - 3 = 12, carried over unchanged when the length is converted to an offset.
        assertEquals(12, offsetInt(lengthToOffset(length)));
        assertTrue(isLengthAfter(length, LENGTH_ZERO));
        assertTrue(isOffsetAfter(offsetOf(2), OFFSET_ZERO));
        assertFalse(isOffsetPositive(OFFSET_ZERO));
    }
}
