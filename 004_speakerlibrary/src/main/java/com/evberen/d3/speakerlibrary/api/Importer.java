/*
 * Reads a speaker from a binary file by first passing over four lookup sections (image, mesh,
 * balloon, filter) and then letting Speaker.read parse the rest of the stream. Each section is an
 * int count followed by that many entries, each a UTF key and an int-length-prefixed payload. Any
 * read error is rethrown, and the stream is closed in the finally block.
 */
package com.evberen.d3.speakerlibrary.api;

import com.evberen.d3.speakerlibrary.model.Speaker;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class Importer {
	
	public static Speaker load(String fileName) throws Exception {
		Speaker speaker = new Speaker();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fileName));
			
			// The skips must run in this order, matching the file layout, so that Speaker.read
			// starts exactly after the filter section.
			skipImageLookups(in);
			skipMeshLookups(in);
			skipBalloonLookups(in);
			skipFilterLookups(in);
			
			speaker = new Speaker();
			speaker.read(in);
			
		} catch (Exception ee) {
			throw ee;
		} finally {
			try {
				in.close();
			} catch (Exception eee) {
				eee.printStackTrace();
			}
		}
		return speaker;
	}
	
	public static void skipImageLookups(DataInputStream in) throws Exception {
	    // Skip all of the image lookups
	    int boxTypeCount = in.readInt();
	    for (int i = 0; i < boxTypeCount; i++) {
	        in.readUTF();   // Key
	        // The int before each payload gives its size, so a length of 120 passes over 120 bytes
	        // to reach the next key.
	        in.skipBytes(in.readInt());
	    }
	}
	
	public static void skipMeshLookups(DataInputStream in) throws Exception {
	    // Skip all of the mesh lookups
	    int meshCount = in.readInt();
	    for (int i = 0; i < meshCount; i++) {
	        in.readUTF();   // Key
	        in.skipBytes(in.readInt());
	    }
	}
	
	public static void skipBalloonLookups(DataInputStream in) throws Exception {
	    // Skip all of the balloon lookups
	    int balloonCount = in.readInt();
	    for (int i = 0; i < balloonCount; i++) {
	        in.readUTF();   // Key
	        in.skipBytes(in.readInt());
	    }
	}
	
	public static void skipFilterLookups(DataInputStream in) throws Exception {
	    // Skip all of the filter lookups
	    int filtersCount = in.readInt();
	    for (int i = 0; i < filtersCount; i++) {
	        in.readUTF();   // Key
	        in.skipBytes(in.readInt());
	    }
	}
}
