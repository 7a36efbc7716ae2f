package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import kotlin.Metadata;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(
   mv = {1, 1, 13},
   bv = {1, 0, 3},
   k = 2,
   d1 = {"\u0000*\n\u0000\n\u0002\u0010\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\r\n\u0000\n\u0002\u0010\u000b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u000e\n\u0002\b\u0002\u001a\u001c\u0010\u0000\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0003\u001a\u00020\u00042\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u001a$\u0010\u0000\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0007\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00042\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u001a*\u0010\b\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0003\u001a\u00020\u00042\f\u0010\t\u001a\b\u0012\u0004\u0012\u00020\u00010\n2\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u001a2\u0010\b\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0007\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u00042\f\u0010\t\u001a\b\u0012\u0004\u0012\u00020\u00010\n2\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u001ad\u0010\b\u001a\u00020\u0001*\u00020\u00022\n\b\u0002\u0010\u0007\u001a\u0004\u0018\u00010\u00042\u0006\u0010\u0003\u001a\u00020\u00042\n\b\u0002\u0010\u000b\u001a\u0004\u0018\u00010\u00042\u0010\b\u0002\u0010\f\u001a\n\u0012\u0004\u0012\u00020\u0001\u0018\u00010\n2\n\b\u0002\u0010\r\u001a\u0004\u0018\u00010\u00042\u0010\b\u0002\u0010\u000e\u001a\n\u0012\u0004\u0012\u00020\u0001\u0018\u00010\n2\b\b\u0002\u0010\u0005\u001a\u00020\u0006\u001a\u0012\u0010\u000f\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0003\u001a\u00020\u0010\u001a\u0012\u0010\u0011\u001a\u00020\u0001*\u00020\u00022\u0006\u0010\u0003\u001a\u00020\u0010¨\u0006\u0012"},
   d2 = {"alert", "", "Landroid/content/Context;", "message", "", "isCancelable", "", "title", "alertWithAction", "func", "Lkotlin/Function0;", "positiveTitle", "pFunc", "negativeTitle", "nFunc", "longToast", "", "shortToast", "Teamwork3.0_exampleProductionRelease"}
)
public final class ContextDialogsKt {
   public static final void shortToast(@NotNull Context context, @NotNull String message) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(message, "message");
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
   }

   public static final void longToast(@NotNull Context context, @NotNull String message) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(message, "message");
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
   }

   public static final void alert(@NotNull Context context, @NotNull CharSequence message, boolean isCancelable) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(message, "message");
      alertWithAction(context, (CharSequence)null, message, (CharSequence)context.getString(R.string.ok), (Function0)null, (CharSequence)null, (Function0)null, isCancelable);
   }

   // Default-argument overload: bit 2 of mask selects the default isCancelable
   public static void alert$default(Context context, CharSequence message, boolean isCancelable, int mask, Object unused) {
      if ((mask & 2) != 0) {
         isCancelable = true;
      }

      alert(context, message, isCancelable);
   }

   public static final void alert(@NotNull Context context, @NotNull CharSequence title, @NotNull CharSequence message, boolean isCancelable) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(title, "title");
      Intrinsics.checkParameterIsNotNull(message, "message");
      alertWithAction(context, title, message, (CharSequence)context.getString(R.string.ok), (Function0)null, (CharSequence)null, (Function0)null, isCancelable);
   }

   // Default-argument overload: bit 4 of mask selects the default isCancelable
   public static void alert$default(Context context, CharSequence title, CharSequence message, boolean isCancelable, int mask, Object unused) {
      if ((mask & 4) != 0) {
         isCancelable = true;
      }

      alert(context, title, message, isCancelable);
   }

   public static final void alertWithAction(@NotNull Context context, @NotNull CharSequence message, @NotNull Function0<Unit> func, boolean isCancelable) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(message, "message");
      Intrinsics.checkParameterIsNotNull(func, "func");
      alertWithAction(context, (CharSequence)null, message, (CharSequence)context.getString(R.string.ok), func, (CharSequence)null, (Function0)null, isCancelable);
   }

   // Default-argument overload: bit 4 of mask selects the default isCancelable
   public static void alertWithAction$default(Context context, CharSequence message, Function0 func, boolean isCancelable, int mask, Object unused) {
      if ((mask & 4) != 0) {
         isCancelable = true;
      }

      alertWithAction(context, message, func, isCancelable);
   }

   public static final void alertWithAction(@NotNull Context context, @NotNull CharSequence title, @NotNull CharSequence message, @NotNull Function0<Unit> func, boolean isCancelable) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(title, "title");
      Intrinsics.checkParameterIsNotNull(message, "message");
      Intrinsics.checkParameterIsNotNull(func, "func");
      alertWithAction(context, title, message, (CharSequence)context.getString(R.string.ok), func, (CharSequence)null, (Function0)null, isCancelable);
   }

   // Default-argument overload: bit 8 of mask selects the default isCancelable
   public static void alertWithAction$default(Context context, CharSequence title, CharSequence message, Function0 func, boolean isCancelable, int mask, Object unused) {
      if ((mask & 8) != 0) {
         isCancelable = true;
      }

      alertWithAction(context, title, message, func, isCancelable);
   }

   // Default-argument overload: each set bit of mask replaces the matching argument by its default
   public static void alertWithAction$default(Context context, CharSequence title, CharSequence message, CharSequence positiveTitle, Function0 pFunc, CharSequence negativeTitle, Function0 nFunc, boolean isCancelable, int mask, Object unused) {
      if ((mask & 1) != 0) {
         title = (CharSequence)null;
      }

      if ((mask & 4) != 0) {
         positiveTitle = (CharSequence)context.getString(R.string.ok);
      }

      if ((mask & 8) != 0) {
         pFunc = (Function0)null;
      }

      if ((mask & 16) != 0) {
         negativeTitle = (CharSequence)context.getString(R.string.cancel);
      }

      if ((mask & 32) != 0) {
         nFunc = (Function0)null;
      }

      if ((mask & 64) != 0) {
         isCancelable = true;
      }

      alertWithAction(context, title, message, positiveTitle, pFunc, negativeTitle, nFunc, isCancelable);
   }

   public static final void alertWithAction(@NotNull Context context, @Nullable CharSequence title, @NotNull CharSequence message, @Nullable CharSequence positiveTitle, @Nullable final Function0<Unit> pFunc, @Nullable CharSequence negativeTitle, @Nullable final Function0<Unit> nFunc, boolean isCancelable) {
      Intrinsics.checkParameterIsNotNull(context, "receiver$0");
      Intrinsics.checkParameterIsNotNull(message, "message");
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      if (title != null && title.length() != 0) {
         builder.setTitle(title);
      }

      builder.setMessage(message);
      builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            if (pFunc != null) {
               pFunc.invoke();
            }

         }
      });
      builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            if (nFunc != null) {
               nFunc.invoke();
            }

         }
      });
      builder.setCancelable(isCancelable);
      builder.create().show();
   }
}
