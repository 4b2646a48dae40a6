/*
 * Holds the back button label function in a static field, wrapped once at class load around the
 * shared drawing singleton.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

// Shared composable content for the record header's back button.
public final class ComposableSingletons$RecordHeaderKt {
   public static final ComposableSingletons$RecordHeaderKt INSTANCE = new ComposableSingletons$RecordHeaderKt();
   /**
    * The wrapper is created a single time with a fixed key, so each getter call returns this same
    * instance.
    */
   public static Function3<RowScope, Composer, Integer, Unit> lambda_1 = (Function3) ComposableLambdaKt.composableLambdaInstance(678354777, false, ComposableSingletons$RecordHeaderKt$1.INSTANCE);

   public final Function3<RowScope, Composer, Integer, Unit> getLambda_1$simedpatient_common_release() {
      return lambda_1;
   }

}
