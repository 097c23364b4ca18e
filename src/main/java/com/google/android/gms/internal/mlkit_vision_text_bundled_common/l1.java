package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class l1 extends w5 {
    private static final l1 zbb = new l1();
    private Object zbe;
    private int zbd = 0;
    private String zbf = "";
    private String zbg = "";
    private String zbh = "";

    static {
        w5.d(l1.class, zbb);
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
                    return new L0_2(zbb);
                }
                return new l1();
            }
            return new U5(zbb, "", new Object[]{"", "", "", "", ""});
        }
        return Byte.valueOf((byte) 1);
    }
}
