/*
 * Defines a message type with one repeated field, zze, built from the zza() value of each zzx
 * given to the two add helpers. A shared default instance, zzd, is registered with zzdh, and zza()
 * gets a zzz builder from it. Both helpers call zzf before zzh so the list can be changed first.
 */
package com.google.android.gms.internal.atv_ads_framework;

public final class zzaa extends zzdh implements zzep {
    private static final zzdn zzb = new zzy();
    static final zzaa zzd = new zzaa();
    zzdm zze = zzr();

    static {
        zzdh.zzx(zzaa.class, zzd);
    }

    private zzaa() {}

    public static zzz zza() {
        return (zzz) zzd.zzo();
    }

    static void access$4900(zzaa message, zzx value) {
        // Throws NullPointerException on a null value before the list is touched.
        value.getClass();
        message.zzf();
        message.zze.zzh(value.zza());
    }

    static void access$5000(zzaa message, Iterable values) {
        message.zzf();
        // A null element throws at value.zza(), and the elements before it stay added.
        for (zzx value : (Iterable<zzx>) values) {
            message.zze.zzh(value.zza());
        }
    }

    // Replaces the list with a mutable copy, doubling its capacity, when it cannot be modified.
    final void zzf() {
        zzdm repeatedList = this.zze;
        if (!repeatedList.zzc()) {
            int size = repeatedList.size();
            // For example, an empty list becomes capacity 10 and a list of 4 becomes capacity 8.
            this.zze = repeatedList.zzg(size == 0 ? 10 : size + size);
        }
    }

    @Override // com.google.android.gms.internal.atv_ads_framework.zzdh
    protected final Object zze(int i, Object arg, Object extra) {
        // Dispatches on i - 1. Case 0 gives byte 1, 2 passes the default instance and references
        // to zzu, 3 makes an instance, 4 a builder, 5 returns the default, and anything else gives
        // null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objArr = {"", zzw.zza};
                return zzu(zzd, "", objArr);
            case 3:
                return new zzaa();
            case 4:
                return new zzz(null);
            case 5:
                return zzd;
        }
    }
}
