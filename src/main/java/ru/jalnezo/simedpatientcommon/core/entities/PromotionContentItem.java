/*
 * One item of promotion content: header, text, id, an optional image and a number.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class PromotionContentItem {

	public String header;
	public String text;
	public int itemId;

    /// изображение.
  	public boolean hazImage;
	public String image;
	public int number;
}
