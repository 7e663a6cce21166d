/*
 * An empty FileProvider subclass; all behaviour comes from FileProvider.
 */
package it.velnerex.printanywhere;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
