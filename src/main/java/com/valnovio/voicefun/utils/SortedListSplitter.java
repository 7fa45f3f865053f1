/*
 * Does a merge-style walk over sorted copies, so the input lists keep their order, and the three
 * output lists are only appended to, never cleared.
 */
package com.valnovio.voicefun.utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Splits two lists of ids into the ids only in the first, the ids in both and the ids only in the
 * second, by walking sorted copies of them side by side.
 */
public class SortedListSplitter {

    /**
     * With first [5,1,3] and second [3,4], the walk sends 1 to onlyInFirst, 3 to inBoth, 4 to
     * onlyInSecond, and the leftover 5 to onlyInFirst.
     */
    public static void splitSortedLists(ArrayList<Integer> first, ArrayList<Integer> second,
                                        ArrayList<Integer> onlyInFirst, ArrayList<Integer> inBoth,
                                        ArrayList<Integer> onlyInSecond) {
        ArrayList<Integer> a = new ArrayList<>(first);
        ArrayList<Integer> b = new ArrayList<>(second);
        Collections.sort(a);
        Collections.sort(b);
        int i = 0;
        int j = 0;
        while (i < a.size() && j < b.size()) {
            int compare = a.get(i).compareTo(b.get(j));
            if (compare < 0) {
                onlyInFirst.add(a.get(i++));
            } else if (compare > 0) {
                onlyInSecond.add(b.get(j++));
            } else {
                // Each match uses one entry from each side, so duplicates pair off: first [3,3]
                // and second [3] give inBoth [3] and onlyInFirst [3].
                inBoth.add(a.get(i++));
                j++;
            }
        }
        // Once either list runs out, whatever remains of the other belongs only to that list.
        onlyInFirst.addAll(a.subList(i, a.size()));
        onlyInSecond.addAll(b.subList(j, b.size()));
    }
}
