/*
 * Defines a message type with three optional enum-backed int fields, zze, zzf and zzg, each marked
 * by its own zzd bit when set. Its default instance zzb is registered statically, and zza() gets a
 * zzm builder from it. The setters are the only shown code that writes the fields.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzn extends zzdh implements zzep {
    static final zzn zzb = new zzn();
    int zze;
    int zzf;
    int zzg;
    int zzd;

    static {
        zzdh.zzx(zzn.class, zzb);
    }

    private zzn() {}

    public static zzm zza() {
        return (zzm) zzb.zzo();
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
                // References zzi.zza, zzh.zza and zzl.zza, one for each of the three int fields.
                Object[] objArr = {"", "", zzi.zza, "", zzh.zza, "", zzl.zza};
                return zzu(zzb, "", objArr);
            case 3:
                return new zzn();
            case 4:
                return new zzm(null);
            case 5:
                return zzb;
        }
    }

    // The setters below store the given enum number minus one.
    static void access$5000(zzn message, int value) {
        // For example, passing 3 stores 2 and sets bit 1, while passing 0 stores -1.
        message.zze = value - 1;
        message.zzd |= 1;
    }

    static void access$5100(zzn message, int value) {
        message.zzf = value - 1;
        message.zzd |= 2;
    }

    static void access$5200(zzn message, int value) {
        message.zzg = value - 1;
        message.zzd |= 4;
    }
}
