/*
 * Keeps the two arrow icon functions in static fields, each wrapped once at class load around its
 * singleton drawing function, and returns them through getters.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Shared composable arrow icons for the date/time selection page.
public final class ComposableSingletons$DateTimeSelectionPageKt {
   public static final ComposableSingletons$DateTimeSelectionPageKt INSTANCE = new ComposableSingletons$DateTimeSelectionPageKt();
   /**
    * Each wrapper gets its own fixed integer key at creation, so every getter call returns the
    * same instance unless the public field is reassigned.
    */
   public static Function2<Composer, Integer, Unit> lambda_1 = (Function2) ComposableLambdaKt.composableLambdaInstance(2042549410, false, ComposableSingletons$DateTimeSelectionPageKt$1.INSTANCE);
   public static Function2<Composer, Integer, Unit> lambda_2 = (Function2) ComposableLambdaKt.composableLambdaInstance(-2035853877, false, ComposableSingletons$DateTimeSelectionPageKt$2.INSTANCE);

   /**
    * Reads the field on each call, so a reassigned field is what callers receive.
    */
   public final Function2<Composer, Integer, Unit> getLambda_2$simedpatient_common_release() {
      return lambda_2;
   }

   public final Function2<Composer, Integer, Unit> getLambda_1$simedpatient_common_release() {
      return lambda_1;
   }

}
