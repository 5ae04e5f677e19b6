/*
 * Holds an insertion-ordered map of keyed values; Empty is one shared instance that starts with an
 * empty map.
 */
package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {
   private final Map values = new LinkedHashMap();

   public interface Key {
   }

   public final Map getMap() {
      return this.values;
   }

   public static final class Empty extends CreationExtras {
      public static final CreationExtras.Empty INSTANCE = new CreationExtras.Empty();

      private Empty() {
         super();
      }
   }
}
