/*
 * Abstract source of the directory where an album's files are stored.
 */
package com.zenrevo.mobile.utils;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
