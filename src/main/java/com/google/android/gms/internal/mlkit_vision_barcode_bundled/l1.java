package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class l1 extends h0_2 implements y0_2 {

    private static final l1 zzb = new l1();
    private int zzd;
    private boolean zzf;
    private int zzg;
    private boolean zzj;
    private int zzm;
    private int zzn;
    private boolean zzo;
    private int zze = -1;
    private T_2 zzh = T_2.b;
    private String zzi = "";
    private boolean zzk = true;
    private boolean zzl = true;

    static {
        h0_2.h(l1.class, zzb);
    }

    // Dispatches the generated message operations by method index.
    @Override
    public final Object m(int method, h0_2 message) {
        int index = method - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index == 5) {
                            return zzb;
                        }
                        return null;
                    }
                    return new y1_2(20, zzb);
                }
                return new l1();
            }
            Object[] objArr = new Object[15];
            objArr[0] = "";
            objArr[1] = "";
            objArr[2] = "";
            objArr[3] = "";
            objArr[4] = c_2.r;
            objArr[5] = "";
            objArr[6] = "";
            objArr[7] = "";
            objArr[8] = "";
            objArr[9] = "";
            objArr[10] = "";
            objArr[11] = c_2.s;
            objArr[12] = "";
            objArr[13] = c_2.s;
            objArr[14] = "";
            return new F0_2(zzb, "", objArr);
        }
        return Byte.valueOf((byte) 1);
    }
}
