/*
 * Defines a message type with one optional string, zze, whose presence is bit 1 of zzd. Its
 * default instance zzb is registered statically, and zza() gets a zzr builder from it.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzs extends zzdh implements zzep {
    static final zzs zzb = new zzs();
    String zze = "";
    int zzd;

    static {
        zzdh.zzx(zzs.class, zzb);
    }

    private zzs() {}

    public static zzr zza() {
        return (zzr) zzb.zzo();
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
                Object[] objArr = {"", ""};
                return zzu(zzb, "", objArr);
            case 3:
                return new zzs();
            case 4:
                return new zzr(null);
            case 5:
                return zzb;
        }
    }

    static void access$5000(zzs message, String s) {
        // A null string throws NullPointerException here, so neither field changes.
        s.getClass();
        message.zzd |= 1;
        message.zze = s;
    }
}
