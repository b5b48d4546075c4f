/*
 * Defines a message type with two optional strings, zze and zzf, whose presence is bits 1 and 2 of
 * zzd. Its default instance zzb is registered statically, and zza() gets a zzt builder from it.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzu extends zzdh implements zzep {
    static final zzu zzb = new zzu();
    String zze = "";
    String zzf = "";
    int zzd;

    static {
        zzdh.zzx(zzu.class, zzb);
    }

    private zzu() {}

    public static zzt zza() {
        return (zzt) zzb.zzo();
    }

    static void access$4900(zzu message, String value) {
        // Null strings throw before zzd or the field is changed.
        value.getClass();
        message.zzd |= 1;
        message.zze = value;
    }

    static void access$5000(zzu message, String value) {
        value.getClass();
        message.zzd |= 2;
        // After both setters run, zzd equals 3.
        message.zzf = value;
    }

    @Override // com.google.android.gms.internal.atv_ads_framework.zzdh
    protected final Object zze(int i, Object arg, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", "", ""};
                return zzu(zzb, "", objArr);
            case 3:
                return new zzu();
            case 4:
                return new zzt(null);
            case 5:
                return zzb;
        }
    }
}
