/*
 * Defines a message type with an enum-backed int, zze, and two strings, zzf and zzg, whose
 * presence is tracked as bits 1, 2 and 4 of zzd. Its default instance zzb is registered
 * statically, and zza() gets a zzo builder from it.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzp extends zzdh implements zzep {
    static final zzp zzb = new zzp();
    String zzf = "";
    String zzg = "";
    int zzd;
    int zze;

    static {
        zzdh.zzx(zzp.class, zzb);
    }

    private zzp() {}

    public static zzo zza() {
        return (zzo) zzb.zzo();
    }

    static void access$4900(zzp message, String value) {
        // Null strings throw before zzd changes.
        value.getClass();
        message.zzd |= 2;
        message.zzf = value;
    }

    static void access$5000(zzp message, String value) {
        value.getClass();
        message.zzd |= 4;
        message.zzg = value;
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
                // The array includes zzq.zza next to the int field.
                Object[] objArr = {"", "", zzq.zza, "", ""};
                return zzu(zzb, "", objArr);
            case 3:
                return new zzp();
            case 4:
                return new zzo(null);
            case 5:
                return zzb;
        }
    }

    // Stores the given enum number minus one.
    static void access$5200(zzp message, int value) {
        // For example, passing 1 stores 0 and sets bit 1.
        message.zze = value - 1;
        message.zzd |= 1;
    }
}
