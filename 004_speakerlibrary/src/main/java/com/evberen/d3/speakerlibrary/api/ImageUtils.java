/*
 * Decodes encoded image bytes with ImageIO, scales them to a requested size through the shared
 * resizeImage helper, and re-encodes the result as PNG. writeImageToFile saves the PNG to disk and
 * lets failures propagate. getImage returns the PNG bytes, or null instead of throwing.
 */
package com.evberen.d3.speakerlibrary.api;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageUtils {
	
	public static void writeImageToFile(String fileName, byte[] data, 
									int widthSmall, int heightSmall) throws Exception{
		
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		BufferedImage img = ImageIO.read(in);
		BufferedImage bufImg = resizeImage(img, widthSmall, heightSmall);
		ImageIO.write(bufImg, "png", new File(fileName));
		
	}
	
	public static byte[] getImage(byte[] data,int wight,int height){
		try{
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			BufferedImage img = ImageIO.read(in);
			// Only downscaling or same size is allowed: a 100x80 source asked for 200x50 gives
			// null because the width would grow. Data ImageIO cannot decode also ends in null
			// through the catch.
			if(wight > img.getWidth() || height > img.getHeight()){
				return null;
			}
			BufferedImage bufImg = resizeImage(img, wight, height);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bufImg, "png", out);
			return out.toByteArray();
		}catch(Exception e){
			return null;
		}
	}
	
	private static BufferedImage resizeImage(BufferedImage img,int width,int height){
		Image tmp = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		// getScaledInstance yields a plain Image, which ImageIO.write cannot take, so it is drawn
		// into an ARGB buffer; the alpha channel keeps transparency in the PNG.
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = resized.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();
		return resized;
	}
}
