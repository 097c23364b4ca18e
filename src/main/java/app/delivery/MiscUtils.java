package app.delivery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class MiscUtils {
    public static StringBuilder newBuilderWith(String str, String str2) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append(str2);
        return sb;
    }

    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    /**
     * Later changes to the argument do not show in the result. A null argument throws
     * NullPointerException from the HashMap copy.
     */
    public static Map unmodifiableCopy(java.util.HashMap hashMap) {
        return Collections.unmodifiableMap(new HashMap(hashMap));
    }

    public static String concatThreeStrings(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(str2);
        sb.append(str3);
        return sb.toString();
    }

    /**
     * Returns the exception rather than throwing it. A null argument throws NullPointerException
     * first.
     */
    public static ClassCastException castFailure(Object cls) {
        cls.getClass();
        return new ClassCastException();
    }

    public static String concatIntString(int i, String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        return sb.toString();
    }

    /**
     * The text comes first, then the numbers. For example, (3, 7, "a", "b") gives "a3b7".
     */
    public static String concatIntPair(int i, int i2, String str, String str2) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        sb.append(str2);
        sb.append(i2);
        return sb.toString();
    }

    public static void touchUnmodifiable(HashMap hashMap) {
        Collections.unmodifiableMap(new HashMap(hashMap));
    }
}
