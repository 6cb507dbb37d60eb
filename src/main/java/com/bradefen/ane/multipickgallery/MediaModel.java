/*
 * Holds the path, thumbnail path, type, length and date of one media item. Values are set only by
 * the constructors and read back through getters. The three constants give the type names image,
 * video and gif.
 */
package com.bradefen.ane.multipickgallery;

public class MediaModel{
    public final static String PHOTO_TYPE = "image";
    public final static String VIDEO_TYPE = "video";
    public final static String GIF_TYPE = "gif";
    private String path;
    private String thumbPath;
    private String type;
    /**
     * Stays 0.0 with the four-argument constructor. The five-argument one overwrites it, with null
     * if null is passed, so getLength can return null.
     */
    private Double length = 0.0;
    private String date;

    public MediaModel(String path, String type, String thumbPath, Double length, String date){
        this.path = path;
        this.type = type;
        this.thumbPath = thumbPath;
        this.length = length;
        this.date = date;
    }
    public MediaModel(String path, String type, String thumbPath, String date){
        this.path = path;
        this.type = type;
        this.thumbPath = thumbPath;
        this.date = date;
    }

    public String getPath(){
        return path;
    }
    public String getType(){
        return type;
    }
    public String getThumbPath(){
        return thumbPath;
    }
    public Double getLength(){
        return length;
    }
    public String getDate(){
        return date;
    }
}
