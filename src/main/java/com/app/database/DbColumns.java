/*
 * Holds the column names used by both table builders and by callers that fill ContentValues; the
 * fields are public, static and non-final.
 */
package com.app.database;

public class DbColumns {

    public static String idColumn = "id";

    public static String imageNameColumn = "ImageName";
    public static String folderNameColumn = "FolderName";
    public static String originalPathColumn = "OriginalPath";
    public static String videoNameColumn = "VideoName";

    public static String packageNameColumn = "packageName";
    public static String packageNameStringColumn = "packageNamestring";
    public static String displayPackageNameColumn = "dispackageNamestring";
    public static String profileNameColumn = "profilename";
}
