/*
 * Compares display numbers part by part after splitting on '-' and '.', so "5-1" against "5.2"
 * compares 5 with 5 and then 1 with 2. When all shared parts tie, the number with fewer parts
 * comes first.
 */
package org.ixritra.tvapp.model;

/**
 * Orders display numbers as numbers where they are: "2" before "10", "5-1" before "5-2";
 * numbers come before other text, which sorts as text.
 */
public class ChannelNumber {
    public static int compare(String a, String b) {
        if(a == null || b == null) {
            // Null sorts after any non-null number.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        String[] partsA = a.split("[-.]");
        String[] partsB = b.split("[-.]");
        for(int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int result = comparePart(partsA[i], partsB[i]);
            if(result != 0) {
                return result;
            }
        }
        return Integer.compare(partsA.length, partsB.length);
    }

    private static int comparePart(String a, String b) {
        // At most nine digits, so parseInt always fits an int. A longer run of digits is treated
        // as text and sorts after numbers.
        boolean numberA = a.matches("\\d{1,9}");
        boolean numberB = b.matches("\\d{1,9}");
        if(numberA && numberB) {
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        }
        if(numberA != numberB) {
            return numberA ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
