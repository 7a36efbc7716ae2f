package unnamed;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;

@Metadata(
   mv = {1, 1, 13},
   bv = {1, 0, 3},
   k = 1,
   d1 = {"\u0000\u0018\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0000\n\u0002\u0010\u000e\n\u0000\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002¢\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006¨\u0006\u0007"},
   d2 = {"Lcom/allara/teamwork/utils/kotlinExtension/HtmlCompat;", "", "()V", "fromHtml", "Landroid/text/Spanned;", "html", "", "Teamwork3.0_exampleProductionRelease"}
)
public final class HtmlCompat {
   public static final HtmlCompat INSTANCE = new HtmlCompat();

   @NotNull
   public final Spanned fromHtml(@NotNull String html) {
      Intrinsics.checkParameterIsNotNull(html, "html");
      Spanned spanned;
      String expression;
      if (Build.VERSION.SDK_INT >= 24) {
         spanned = Html.fromHtml(html, 0);
         expression = "Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)";
      } else {
         spanned = Html.fromHtml(html);
         expression = "Html.fromHtml(html)";
      }

      Intrinsics.checkExpressionValueIsNotNull(spanned, expression);
      return spanned;
   }

   private HtmlCompat() {
   }
}
