/*
 * Extends the support library's FileProvider without adding or overriding any behaviour.
 */
package com.commonsware.cwac.wakeful;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
