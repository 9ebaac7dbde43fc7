/*
 * Stand-in for the host product's image decoder type: the one call this library makes.
 */
package com.inet.report.encode;

import java.awt.image.BufferedImage;

/**
 * Decodes one image given to {@link DecoderFactory#getDecoder(byte[], int, int)}.
 */
public interface Decoder {

    /**
     * @param width the requested width in pixels
     * @param height the requested height in pixels
     * @return the image drawn at the requested size
     * @throws Exception if the data can't be decoded
     */
    BufferedImage getImage( int width, int height ) throws Exception;
}
