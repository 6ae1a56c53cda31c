/*
 * Both are plain static fields shared across the whole process, and any class reads them directly.
 */
package com.mivorio.dev674155.app689954;

/**
 * The largest bitmap the hardware canvas draws, once MaxTextureSizeLinearLayout has read it; 0
 * until then.
 */
public final class TextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
