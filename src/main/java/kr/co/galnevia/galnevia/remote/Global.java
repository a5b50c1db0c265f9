/*
 * Holds the 700 by 1200 artwork size that screen positions scale from.
 */
package kr.co.galnevia.galnevia.remote;

public class Global {
    public static final int IMAGE_WIDTH = 700;
    public static final int IMAGE_HEIGHT = 1200;
}
