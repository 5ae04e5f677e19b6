/*
 * Holds a single static integer constant.
 */
package app.startup;

public abstract class StartupIds {

    public static final int androidx_startup = 2131427344;

}
