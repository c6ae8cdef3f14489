/*
 * Stores a triangle mesh as index triples into a vertex list and moves it through a stream as one
 * length-prefixed block. Write builds the block in memory so its length is known up front. Read
 * copies exactly that many bytes and parses the copy, so parsing never consumes bytes past the
 * block.
 */
package com.evberen.d3.speakerlibrary.model.meshes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Mesh {

	/**
	 * Both lists are public, and the no-arg constructor leaves them null until read or the
	 * two-list constructor sets them.
	 */
	public List<Triangle> triangles;
	public List<Point> vertices;

	public Mesh() {
    }
	
	public Mesh(List<Triangle> triangles, List<Point> vertices) {
		this.triangles = triangles;
		this.vertices = vertices;
	}

	public void read(DataInputStream in) throws IOException {
		final int meshLength = in.readInt();
		if (meshLength < 0) {
			throw new IOException("Invalid mesh data length: " + meshLength);
		}
		
		// read may return fewer bytes than requested, so keep reading until the block is complete
		final ByteArrayOutputStream meshBuffer = new ByteArrayOutputStream(Math.min(meshLength, 8192));
		final byte[] chunk = new byte[8192];
		int remaining = meshLength;
		while (remaining > 0) {
			final int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// If the stream ends early, the loop stops and the buffer is short. The inner reads
			// then throw EOFException once they run past its end.
			if (count < 0) {
				break;
			}
			meshBuffer.write(chunk, 0, count);
			remaining -= count;
		}
		final byte[] meshData = meshBuffer.toByteArray();
		
		final DataInputStream meshIn = new DataInputStream(new ByteArrayInputStream(meshData));
		
		// The block holds an int triangle count, three shorts per triangle, an int vertex count,
		// and three doubles per vertex. For example, two triangles and four vertices give 4 + 12 +
		// 4 + 96 = 116 bytes.
		final int triLength = meshIn.readInt();
		if (triLength < 0) {
			throw new IOException("Invalid triangle count: " + triLength);
		}
		// The initial capacity is capped by the bytes left at 6 per triangle, so a bogus count
		// cannot preallocate a huge list. For example, 60 bytes left and a count of 1,000,000
		// gives capacity 10.
		triangles = new ArrayList<Triangle>(Math.min(triLength, meshIn.available() / 6));
		
		for (int i=0; i<triLength; i++) {
			triangles.add(new Triangle(meshIn.readShort(), meshIn.readShort(), meshIn.readShort()));
		}
		
		final int vertLength = meshIn.readInt();
		if (vertLength < 0) {
			throw new IOException("Invalid vertex count: " + vertLength);
		}
		// Applies the same cap at 24 bytes per vertex.
		vertices = new ArrayList<Point>(Math.min(vertLength, meshIn.available() / 24));
		
		for (int i=0; i<vertLength; i++) {
			vertices.add(new Point(meshIn.readDouble(), meshIn.readDouble(), meshIn.readDouble()));
		}
	}

	public void write(DataOutputStream out) throws IOException {
		final ByteArrayOutputStream meshByteStream = new ByteArrayOutputStream();
		final DataOutputStream meshOut = new DataOutputStream(meshByteStream);
		
		meshOut.writeInt(triangles.size());
		for (Triangle tri : triangles) {
			tri.write(meshOut);
		}
		
		meshOut.writeInt(vertices.size());
		for (Point p : vertices) {
            p.write(meshOut);
		}
		
		meshByteStream.flush();
		meshOut.flush();
		final byte[] result = meshByteStream.toByteArray();
		// The length goes first so a reader can take the whole block without parsing it.
		out.writeInt(result.length); 
		out.write(result, 0, result.length);
	}
}
