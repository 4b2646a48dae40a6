/*
 * Renders the "Назад" label with normal weight and the primary color as button content inside a
 * row scope. It is kept as one shared three-argument function, and its Object invoke casts the
 * row, composer and change bits before forwarding them.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.ColorResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import ru.jalnezo.simedpatientcommon.R;

final class ComposableSingletons$RecordHeaderKt$1 implements Function3 {
   public static final ComposableSingletons$RecordHeaderKt$1 INSTANCE = new ComposableSingletons$RecordHeaderKt$1();

   public final void invoke(RowScope $this$TextButton, Composer $composer, int $changed) {
      // A null row receiver throws here before any drawing, because the Kotlin runtime rejects
      // null for this non-null parameter.
      Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
      // The label is skipped when the masked bits equal 16 and the composer is skipping. For
      // example, $changed 16 gives 16 & 81 = 16 and may skip, while 17 gives 17 and always draws.
      if (($changed & 81) != 16 || !$composer.getSkipping()) {
         TextKt.Text__4IGK_g(
            "Назад",
            null,
            ColorResources_androidKt.colorResource(R.color.colorPrimary, $composer, 0),
            0L,
            null,
            FontWeight.Companion.getNormal(),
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
            196614,
            0,
            131034
         );
      } else {
         $composer.skipToGroupEnd();
      }
   }

   @Override
   public Object invoke(Object row, Object composer, Object changed) {
      // The third argument must be a Number, or this cast throws.
      this.invoke((RowScope) row, (Composer) composer, ((Number) changed).intValue());
      return Unit.INSTANCE;
   }
}
