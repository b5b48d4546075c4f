/*
 * Defines a message type with four optional message fields, zzg, zzh, zzi and zzj, whose presence
 * is tracked as bits in zzd. It also has a one-of slot, zzf, whose active case is kept in zze. Its
 * default instance zzb is registered in the static block, and zza() gets a zzab builder from it.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzac extends zzdh implements zzep {
    static final zzac zzb = new zzac();
    /**
     * Zero means no one-of value is set, 5 means zzf holds a zzaa, and 6 means it holds a zzn.
     */
    int zze = 0;
    Object zzf;
    zzp zzj;
    zzs zzi;
    zzu zzg;
    int zzd;
    zzk zzh;

    static {
        zzdh.zzx(zzac.class, zzb);
    }

    private zzac() {}

    public static zzab zza() {
        return (zzab) zzb.zzo();
    }

    static void access$4900(zzac message, zzp value) {
        value.getClass();
        message.zzj = value;
        // Presence bits run 1 for zzg, 2 for zzh, 4 for zzi and 8 for zzj, so setting all four
        // makes zzd equal 15.
        message.zzd |= 8;
    }

    // The oneof field zzf holds either a zzaa (case 5) or a zzn (case 6).
    static void access$5000(zzac message, zzaa value) {
        value.getClass();
        message.zzf = value;
        // Setting one case replaces any value of the other case, because both share zzf.
        message.zze = 5;
    }

    static void access$5100(zzac message, zzn value) {
        value.getClass();
        message.zzf = value;
        message.zze = 6;
    }

    static void access$5200(zzac message, zzu value) {
        value.getClass();
        message.zzg = value;
        message.zzd |= 1;
    }

    static void access$5300(zzac message, zzk value) {
        value.getClass();
        message.zzh = value;
        message.zzd |= 2;
    }

    static void access$5400(zzac message, zzs value) {
        value.getClass();
        message.zzi = value;
        message.zzd |= 4;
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
                // The last two entries name the classes of the two one-of cases.
                Object[] objArr = {"", "", "", "", "", "", "", zzaa.class, zzn.class};
                return zzu(zzb, "", objArr);
            case 3:
                return new zzac();
            case 4:
                return new zzab(null);
            case 5:
                return zzb;
        }
    }
}
