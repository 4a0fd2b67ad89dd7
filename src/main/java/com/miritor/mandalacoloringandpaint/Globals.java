/*
 * Plain static fields with no accessors, shared by screens and tasks; the values last only as long
 * as the process, and each screen overwrites the ones it needs.
 */
package com.miritor.mandalacoloringandpaint;

/**
 * State handed between the app's screens.
 */
public class Globals {
    // The gallery file being edited and its colouring layer in the cache folder; "" when a
    // fresh picture is coloured.
    public static String editedImagePath = "";
    /**
     * GridActivity sets this together with editedImagePath, from the same file name.
     */
    public static String editedCachePath = "";
    // The screen that SaveImageTask or onAdClosed opens next.
    public static String nextActivity = "";
    // Folders on external storage. Saved file names hold fileTag, so ColoringBook knows its own
    // saves.
    public static String galleryFolder = "MandalaColoring/MyGallery";
    public static String cacheFolder = "MandalaColoring/.cache";
    public static String fileTag = "MCP";
    public static String galleryCaller = "";
    public static boolean navigationHandled = false;
}
