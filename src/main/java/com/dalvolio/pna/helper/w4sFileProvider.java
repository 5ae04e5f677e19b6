/*
 * Subclasses FileProvider with no changes, inheriting all of its behaviour.
 */
package com.dalvolio.pna.helper;

import androidx.core.content.FileProvider;

public class w4sFileProvider extends FileProvider {
}
