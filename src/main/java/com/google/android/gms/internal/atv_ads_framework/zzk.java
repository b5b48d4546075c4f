/*
 * Defines a message type with an optional string, zze, and an optional boolean, zzf, each marked
 * in the zzd bit mask when set. Its default instance zzb is registered in the static block, and
 * zza() gets a zzj builder from it.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzk extends zzdh implements zzep {
    static final zzk zzb = new zzk();
    boolean zzf;
    String zze = "";
    int zzd;

    static {
        zzdh.zzx(zzk.class, zzb);
    }

    private zzk() {}

    public static zzj zza() {
        return (zzj) zzb.zzo();
    }

    static void access$4900(zzk message, String value) {
        // The null check runs before the bit is set, so a null leaves zzd unchanged.
        value.getClass();
        message.zzd |= 1;
        message.zze = value;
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
                return new zzk();
            case 4:
                return new zzj(null);
            case 5:
                return zzb;
        }
    }

    /**
     * There is no null check here because the value is a primitive; this setter sets bit 2, and
     * the string setter sets bit 1.
     */
    static void access$5100(zzk message, boolean value) {
        message.zzd |= 2;
        message.zzf = value;
    }
}
