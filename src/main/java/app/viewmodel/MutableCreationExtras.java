/*
 * Extras whose map can be changed through set. A new instance copies every entry of the given
 * extras, and the no-argument constructor starts from an empty map.
 */
package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {
   public MutableCreationExtras() {
      this((CreationExtras)null, 1, (DefaultConstructorMarker)null);
   }

   public final void set(CreationExtras.Key key, Object value) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.getMap().put(key, value);
   }

   public MutableCreationExtras(CreationExtras initialExtras) {
      super();
      Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
      this.getMap().putAll(initialExtras.getMap());
   }

   // bit 0 of defaultsMask set: start from the empty extras
   public MutableCreationExtras(CreationExtras initialExtras, int defaultsMask, DefaultConstructorMarker marker) {
      // The no-argument constructor passes mask 1, so its null initialExtras is replaced by
      // Empty.INSTANCE and nothing is copied.
      this((defaultsMask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
   }
}
