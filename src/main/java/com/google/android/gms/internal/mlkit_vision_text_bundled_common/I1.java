package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class I1 extends w5 {
    private static final I1 zbb = new I1();
    private int zbd;
    private int zbf;
    private w1_2 zbh;
    private double zbe = 1.0;
    private float zbg = 0.3F;

    static {
        w5.d(I1.class, zbb);
    }

    // Dispatches the generated message operations by method index.
    @Override
    public final Object i(int method, w5 message) {
        int index = method - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index == 5) {
                            return zbb;
                        }
                        return null;
                    }
                    return new q1_2(zbb);
                }
                return new I1();
            }
            return new U5(zbb, "", new Object[]{"", "", "", "", ""});
        }
        return Byte.valueOf((byte) 1);
    }
}
