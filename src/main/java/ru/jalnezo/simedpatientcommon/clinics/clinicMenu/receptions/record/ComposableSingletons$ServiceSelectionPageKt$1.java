/*
 * Renders the "Понятно" label inside a row scope as one shared three-argument function. Its font
 * size is read from a dimension resource, and its Object invoke casts and forwards the arguments
 * to the typed invoke.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.PrimitiveResources_androidKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import ru.jalnezo.simedpatientcommon.R;

final class ComposableSingletons$ServiceSelectionPageKt$1 implements Function3 {
   public static final ComposableSingletons$ServiceSelectionPageKt$1 INSTANCE = new ComposableSingletons$ServiceSelectionPageKt$1();

   public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
      Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
      // Drawing is skipped only when the masked bits equal 16 and the composer is skipping. For
      // example, $changed 16 gives 16 & 81 = 16, while 80 gives 80 & 81 = 80 and draws.
      if (($changed & 81) != 16 || !$composer.getSkipping()) {
         // The numeric value of the dimension is reused as the text size in sp, so a 14dp resource
         // becomes 14sp.
         TextKt.Text__4IGK_g(
            "Понятно",
            null,
            0L,
            TextUnitKt.getSp(PrimitiveResources_androidKt.dimensionResource(R.dimen.default_text_size, $composer, 0)),
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            $composer,
            6,
            0,
            131062
         );
      } else {
         $composer.skipToGroupEnd();
      }
   }

   @Override
   public Object invoke(Object row, Object composer, Object changed) {
      // A null row passes this cast and then fails the parameter check in the typed invoke.
      this.invoke((RowScope) row, (Composer) composer, ((Number) changed).intValue());
      return Unit.INSTANCE;
   }
}
