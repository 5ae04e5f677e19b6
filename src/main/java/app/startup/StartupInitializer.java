/*
 * Declares a dependency list accessor and a Context-based object factory.
 */
package app.startup;

import android.content.Context;

import java.util.List;

public interface StartupInitializer {

    List getDependencies();

    Object create(Context context);
}
