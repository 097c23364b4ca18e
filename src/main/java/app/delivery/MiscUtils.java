package app.delivery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class MiscUtils {
    public static StringBuilder newBuilderWith(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }

    public static String concatStrings(String first, String second) {
        return first + second;
    }

    /**
     * Later changes to the argument do not show in the result. A null argument throws
     * NullPointerException from the HashMap copy.
     */
    public static Map unmodifiableCopy(java.util.HashMap hashMap) {
        return Collections.unmodifiableMap(new HashMap(hashMap));
    }

    public static String concatThreeStrings(String first, String second, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    /**
     * Returns the exception rather than throwing it. A null argument throws NullPointerException
     * first.
     */
    public static ClassCastException castFailure(Object value) {
        value.getClass();
        return new ClassCastException();
    }

    public static String concatIntString(int number, String text) {
        StringBuilder sb = new StringBuilder(text);
        sb.append(number);
        return sb.toString();
    }

    /**
     * The text comes first, then the numbers. For example, (3, 7, "a", "b") gives "a3b7".
     */
    public static String concatIntPair(int firstNumber, int secondNumber, String firstText, String secondText) {
        StringBuilder sb = new StringBuilder(firstText);
        sb.append(firstNumber);
        sb.append(secondText);
        sb.append(secondNumber);
        return sb.toString();
    }

    public static void touchUnmodifiable(HashMap hashMap) {
        Collections.unmodifiableMap(new HashMap(hashMap));
    }
}
