package com.dradavex.app.helper;

import androidx.core.content.FileProvider;

/**
 * App-specific FileProvider for sharing files through content URIs.
 */
public class GenericFileProvider extends FileProvider {
}
