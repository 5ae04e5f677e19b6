/*
 * Holds one fixed int constant, looked up by name instead of value.
 */
package app.viewmodel;

/**
 * Resource id constants.
 */
public abstract class ViewTreeViewModelStoreOwnerIds {

  public static final int view_tree_view_model_store_owner = 2131165384;
}
