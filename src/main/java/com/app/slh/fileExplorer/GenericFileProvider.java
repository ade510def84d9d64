/*
 * Declares a FileProvider subclass for sharing files through content URIs.
 */
package com.app.slh.fileExplorer;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
