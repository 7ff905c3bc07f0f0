package de.brinobex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class JLinqTest {
    private final JLinq<Integer> empty = new JLinq<>();
    private final JLinq<Integer> numbers = new JLinq<>(List.of(3, 1, 2));

    @Test
    public void selectSelectManyAndWhereKeepTheOrder() {
        assertEquals(List.of("3", "1", "2"), numbers.select(n -> Integer.toString(n)));
        assertEquals(List.of(3, 3, 2), numbers.selectMany(n -> {
            ArrayList<Integer> copies = new ArrayList<>();
            for (int i = 1; i < n; i++) copies.add(n);
            return copies;
        }));
        assertEquals(List.of(3, 2), numbers.where(n -> n > 1));
        assertEquals(List.of(3, 1, 2), numbers);
    }

    @Test
    public void anyAllFirstAndLastOnEmptyAndFilledLists() {
        assertFalse(empty.any(n -> true));
        assertTrue(empty.all(n -> false));
        assertTrue(numbers.any(n -> n == 2));
        assertFalse(numbers.all(n -> n > 1));
        assertNull(empty.first());
        assertNull(empty.last());
        assertEquals(Integer.valueOf(3), numbers.first());
        assertEquals(Integer.valueOf(2), numbers.last());
    }

    @Test
    public void aggregates() {
        assertEquals(1.0, numbers.min(n -> n).doubleValue(), 0);
        assertEquals(3.0, numbers.max(n -> n).doubleValue(), 0);
        assertEquals(6.0, numbers.sum(n -> n).doubleValue(), 0);
        // (3 + 1 + 2) / 3, divided once at the end
        assertEquals(2.0, numbers.avg(n -> n).doubleValue(), 0);
        assertEquals(Integer.valueOf(5), new JLinq<Integer>(List.of(5)).sum(n -> n));
        assertNull(empty.avg(n -> n));
    }
}
