/*
 * Registers a FileProvider subclass with no added behaviour, used to share log files.
 */
package com.ralderix.bluedriver;

import androidx.core.content.FileProvider;

public class BluedriverFileProvider extends FileProvider {
}
