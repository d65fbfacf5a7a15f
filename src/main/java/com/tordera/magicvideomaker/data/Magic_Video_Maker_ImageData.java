/*
 * One selected picture, known only by its file path for decoding.
 */
package com.tordera.magicvideomaker.data;

public class Magic_Video_Maker_ImageData {

    public String imagePath;
}
