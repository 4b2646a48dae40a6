/*
 * Holds the confirm label function in a static field, wrapped once at class load and returned
 * through a getter.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Shared composable content for the service selection page's confirm button.
public final class ComposableSingletons$ServiceSelectionPageKt {
   public static final ComposableSingletons$ServiceSelectionPageKt INSTANCE = new ComposableSingletons$ServiceSelectionPageKt();
   /**
    * The wrapper is built a single time with a fixed key, so repeated getter calls share one
    * instance.
    */
   public static Function3<RowScope, Composer, Integer, Unit> lambda_1 = (Function3) ComposableLambdaKt.composableLambdaInstance(282691038, false, ComposableSingletons$ServiceSelectionPageKt$1.INSTANCE);

   public final Function3<RowScope, Composer, Integer, Unit> getLambda_1$simedpatient_common_release() {
      return lambda_1;
   }

}
