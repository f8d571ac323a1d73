/*
 * Adds nothing to FileProvider; all file-sharing behavior comes from the support library class.
 */
package cc.raldebex.raldebex.provider;

import android.support.v4.content.FileProvider;

public class UpdateFilePrivider extends FileProvider {

}
