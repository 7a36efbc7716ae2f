package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

@Metadata(
        mv = {1, 1, 13},
        bv = {1, 0, 3},
        k = 2,
        d1 = {"\0\u001a\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\u001a\u001e\u0010\0\u001a\u00020\u00012\u0006\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u0007\u00a8\u0006\b"},
        d2 = {"startActivityAnimation", "", "context", "Landroid/content/Context;", "intent", "Landroid/content/Intent;", "animate", "", "App3.0_clientProductionRelease"}
)
public final class ActivityAnimationKt {
    public static final void startActivityAnimation(@NotNull Context context, @NotNull Intent intent, boolean animate) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        if (animate) {
            Bundle animateOpts = ActivityOptionsCompat.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            ActivityCompat.startActivity(context, intent, animateOpts);
        } else {
            ActivityCompat.startActivity(context, intent, (Bundle) null);
        }

    }
}
