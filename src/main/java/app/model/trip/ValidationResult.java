package app.model.trip;

import com.google.android.gms.internal.mlkit_vision_text_common.zzkr;
import com.google.android.gms.internal.mlkit_vision_text_common.zzks;
import com.google.android.gms.internal.mlkit_vision_text_common.zzku;
import com.google.android.gms.internal.mlkit_vision_text_common.zzmh;
import com.google.android.gms.internal.mlkit_vision_text_common.zznv;
import com.google.android.gms.internal.mlkit_vision_text_common.zzoe;
import com.google.android.gms.internal.mlkit_vision_text_common.zzoj;

/**
 * The no-arg constructor marks a pass; a failure carries its error text in value with false.
 */
public final class ValidationResult implements zzoe {

    public Object value;
    public boolean thick;


    public ValidationResult() {
        this.thick = true;
    }

    public ValidationResult(Object text, boolean thick) {
        this.thick = thick;
        this.value = text;
    }

    @Override
    public final zznv zza() {
        // zza casts value to zzks, so it works only when value holds one; thick chooses TYPE_THICK
        // over TYPE_THIN.
        boolean thick = this.thick;
        zzks word = (zzks) this.value;

        zzku eventBuilder = new zzku();
        eventBuilder.zze(thick ? zzkr.TYPE_THICK : zzkr.TYPE_THIN);

        zzmh infoBuilder = new zzmh();
        infoBuilder.zzb(word);
        eventBuilder.zzg(infoBuilder.zzc());

        return zzoj.zzf(eventBuilder);
    }

}
