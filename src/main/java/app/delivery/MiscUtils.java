package app.delivery;

import T0.n5;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.C5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.U5;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.i5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class MiscUtils {
    public static t.v_2 readExtension(v.D0_2 params) {
        t.v_2 metadata = (t.v_2) params.h(v.S_2.h, t.v_2.c);
        // Throws NullPointerException if the lookup yields null instead of returning null.
        metadata.getClass();
        return metadata;
    }

    public static void addFlashTags(v.p_2 exifData, w.h_2 entry) {
        int encodedFlashState = exifData.f();
        // State 1 writes no tags at all.
        if (encodedFlashState == 1) {
            return;
        }

        // Inferred status 1, 2 and 3 map to the Flash values 32, 0 and 1. Any other status only
        // logs and writes nothing.
        int inferredFlashStatus = m.A_2.f(encodedFlashState);
        int summarizedFlashState;
        if (inferredFlashStatus == 1) {
            summarizedFlashState = 32;
        } else if (inferredFlashStatus == 2) {
            summarizedFlashState = 0;
        } else if (inferredFlashStatus == 3) {
            summarizedFlashState = 1;
        } else {
            String flashStateDescription = encodedFlashState == 1 ? "UNKNOWN" : (encodedFlashState == 2 ? "NONE" : (encodedFlashState == 3 ? "READY" : (encodedFlashState == 4 ? "FIRED" : "null")));
            n5.g("ExifData", "Unknown flash state: " + flashStateDescription);
            return;
        }

        // Of the three values only 1 has bit 0 set. So LightSource is written, before Flash, only
        // for inferred status 3.
        boolean flashDidFire = (summarizedFlashState & 1) == 1;
        if (flashDidFire) {
            entry.c("LightSource", String.valueOf(4), entry.a);
        }
        entry.c("Flash", String.valueOf(summarizedFlashState), entry.a);
    }

    public static T0.N_2 createFactoryN(java.util.HashMap hashMap, int initialValue) {
        Collections.unmodifiableMap(new HashMap(hashMap));
        return new T0.N_2(initialValue);
    }

    public static U0.a_2 createFactoryA(java.util.HashMap hashMap, int initialValue) {
        Collections.unmodifiableMap(new HashMap(hashMap));
        return new U0.a_2(initialValue);
    }

    public static V0.D_2 createFactoryD(java.util.HashMap hashMap, int initialValue) {
        Collections.unmodifiableMap(new HashMap(hashMap));
        return new V0.D_2(initialValue);
    }

    /**
     * Returns a mutable map with exactly one entry. The same shape is used by createMapA and
     * createMapD.
     */
    public static HashMap createMapN(java.lang.Class target, T0.N_2 data) {
        HashMap hashMap = new HashMap();
        hashMap.put(target, data);
        return hashMap;
    }

    public static HashMap createMapA(java.lang.Class target, U0.a_2 data) {
        HashMap hashMap = new HashMap();
        hashMap.put(target, data);
        return hashMap;
    }

    public static HashMap createMapD(java.lang.Class target, V0.D_2 data) {
        HashMap hashMap = new HashMap();
        hashMap.put(target, data);
        return hashMap;
    }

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

    public static int sumWithSize(int i, int i2, int i3) {
        return i5.H(i) + i2 + i3;
    }

    public static int computeSize(int i, int i2, int i3) {
        return com.google.android.gms.internal.mlkit_vision_barcode_bundled.U.y(i) + i2 + i3;
    }

    /**
     * Returns normally only for null; any other argument throws ClassCastException. The same holds
     * for every checkNull method.
     */
    public static void checkNullC5(C5 obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static void checkNullF(com.google.android.gms.internal.mlkit_vision_barcode_bundled.F0_2 obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static void checkNullN(com.google.android.gms.internal.mlkit_vision_barcode_bundled.n0_2 obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static void checkNullObject(Object obj) {
        if (obj != null) throw new ClassCastException();
    }

    public static void checkNullU5(U5 obj) {
        if (obj != null) throw new ClassCastException();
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

    /**
     * When both are null the result is v.h0_2.J. Otherwise it starts as a copy of b, or empty, and
     * every option of a is then written over it.
     */
    public static v.h0_2 mergeMetadata(v.H_2 a, v.H_2 b) {
        if (a == null && b == null) {
            return v.h0_2.J;
        }
        v.c0_2 merged = b != null ? v.c0_2.J(b) : v.c0_2.t();
        if (a != null) {
            for (v.OptionKey config : (Set<v.OptionKey>) a.i()) {
                mergeOption(merged, b, a, config);
            }
        }
        return v.h0_2.d(merged);
    }

    // Values from overrides win; for v.U.q both values are combined part by part
    public static void mergeOption(v.c0_2 merged, v.H_2 base, v.H_2 overrides, v.OptionKey config) {
        // The source config always comes from overrides. Example: base (A1, B1) with override
        // (null, B2) gives (A1, B2). A missing override keeps the base value whole.
        if (Objects.equals(config, v.U.q)) {
            G.b overrideValue = (G.b) overrides.h(config, null);
            G.b baseValue = (G.b) base.h(config, null);
            v.G_2 sourceConfig = overrides.I(config);
            if (overrideValue == null) {
                overrideValue = baseValue;
            } else if (baseValue != null) {
                // Holds only the two chosen parts until the new G.b is built.
                D.LabelImageTask labelImageTask = new D.LabelImageTask(8, false);
                labelImageTask.I = baseValue.a;
                labelImageTask.J = baseValue.b;
                G.a_2 overrideFirst = overrideValue.a;
                if (overrideFirst != null) {
                    labelImageTask.I = overrideFirst;
                }
                G.c_2 overrideSecond = overrideValue.b;
                if (overrideSecond != null) {
                    labelImageTask.J = overrideSecond;
                }
                overrideValue = new G.b((G.a_2) labelImageTask.I, (G.c_2) labelImageTask.J, null);
            }
            merged.N(config, sourceConfig, overrideValue);
        } else {
            merged.N(config, overrides.I(config), overrides.b(config));
        }
    }
}
