/*
 * Collects pairs of a model class and its creation function in call order, converting each Kotlin
 * class to its Java class. build copies the pairs into an array and wraps them in an
 * InitializerViewModelFactory.
 */
package app.viewmodel;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class InitializerBuilder {
   private final List initializers = new ArrayList();

   public final void addInitializer(KClass clazz, Function1 initializer) {
      Intrinsics.checkNotNullParameter(clazz, "clazz");
      Intrinsics.checkNotNullParameter(initializer, "initializer");
      this.initializers.add(new InitializerEntry(JvmClassMappingKt.getJavaClass(clazz), initializer));
   }

   public final ViewModelProvider.Factory build() {
      Object[] entries = this.initializers.toArray(new InitializerEntry[0]);
      return new InitializerViewModelFactory(Arrays.copyOf((InitializerEntry[])entries, entries.length));
   }
}
