package com.valbevan.fusionreactor.plugin.template.comparator;

import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import org.junit.Test;

/**
 * Table rows ordered by a column that mixes numbers and text.
 */
public class GenericRowComparatorTest {

    @Test
    public void numbersAndTextSortInOneConsistentOrder() {
        GenericRowComparator comparator = new GenericRowComparator(new int[] {0}, true, 0);
        Row two = new Row(new String[] {"2"}, null);
        Row ten = new Row(new String[] {"10"}, null);
        Row text = new Row(new String[] {"15 items in the list"}, null);
        assertTrue(comparator.compare(two, ten) < 0);
        assertTrue(comparator.compare(ten, text) < 0);
        assertTrue("2 < 10 and 10 < the text, so 2 < the text", comparator.compare(two, text) < 0);
    }
}
