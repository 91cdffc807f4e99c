/*
 * Holds two static, writable sizes that start at 2048 pixels each.
 */
package com.pelreVan;

/**
 * The largest bitmap size a hardware-accelerated canvas can draw, as recorded by
 * {@link MaxTextureSizeLinearLayout}.
 */
public class TextureLimits {
    public static int maxWidth = 2048;

    public static int maxHeight = 2048;
}
