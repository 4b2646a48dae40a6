/*
 * Draws a right arrow icon tinted with the primary color as one shared two-argument function. The
 * Object invoke casts its arguments and forwards them to the typed invoke.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.ColorResources_androidKt;
import androidx.compose.ui.res.PainterResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import ru.jalnezo.simedpatientcommon.R;

final class ComposableSingletons$DateTimeSelectionPageKt$2 implements Function2 {
   public static final ComposableSingletons$DateTimeSelectionPageKt$2 INSTANCE = new ComposableSingletons$DateTimeSelectionPageKt$2();

   public final void invoke(Composer $composer, int $changed) {
      // Both the painter and the tint are resolved through the composer, so they follow the
      // current resources.
      if (($changed & 11) != 2 || !$composer.getSkipping()) {
         IconKt.Icon_ww6aTOc_3(PainterResources_androidKt.painterResource(R.drawable.arrow_right, $composer, 0), null, null, ColorResources_androidKt.colorResource(R.color.colorPrimary, $composer, 0), $composer, 56, 4);
      } else {
         // Leaving the group untouched keeps the icon from the previous pass when nothing changed.
         $composer.skipToGroupEnd();
      }
   }

   @Override
   public Object invoke(Object composer, Object changed) {
      this.invoke((Composer) composer, ((Number) changed).intValue());
      return Unit.INSTANCE;
   }
}
