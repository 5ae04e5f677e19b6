/*
 * Creates view models by comparing the requested class for equality against each stored entry and
 * calling the function of every match with the creation extras. Entries are scanned in order. An
 * IllegalArgumentException is thrown if no entry matches, or if the last match returns something
 * that is not a ViewModel.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
   private final InitializerEntry[] initializers;

   public InitializerViewModelFactory(InitializerEntry... initializers) {
      Intrinsics.checkNotNullParameter(initializers, "initializers");
      this.initializers = initializers;
   }

   @Override
   public ViewModel create(Class modelClass) {
      // The one-argument form falls back to the interface's default behaviour and does not look at
      // the stored entries.
      return ViewModelProvider.Factory.super.create(modelClass);
   }
   
   @Override
   public ViewModel create(Class modelClass, androidx.lifecycle.viewmodel.CreationExtras extras) {
      Intrinsics.checkNotNullParameter(modelClass, "modelClass");
      Intrinsics.checkNotNullParameter(extras, "extras");
      InitializerEntry[] entries = this.initializers;
      int count = entries.length;
      ViewModel viewModel = null;

      // the last initializer registered for the class wins
      for(int index = 0; index < count; ++index) {
         InitializerEntry initializer = entries[index];
         if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
            Object created = initializer.getInitializer().invoke(extras);
            // A non-ViewModel result resets the value to null, so an earlier match is discarded.
            if (created instanceof ViewModel) {
               viewModel = (ViewModel)created;
            } else {
               viewModel = null;
            }
         }
      }

      if (viewModel == null) {
         throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
      } else {
         return viewModel;
      }
   }
}
