/*
 * Wraps a GL10 handle held in a static field and sets up 2D drawing in screen pixels. basicSetup
 * sets blending, nearest filtering and repeat wrapping, then clears the screen. setScreenMatrix
 * maps the viewport so that (0,0) is the top-left corner. fillRect draws a solid rectangle in that
 * space with the current color. Each call returns at once while gl is null.
 */
package juno.bts;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Graph {
	
	/**
	 * Surface size in pixels, used by the no-argument setScreenMatrix.
	 */
	public static int glWidth = 0;
	public static int glHeight = 0;
	public static GL10 gl = null;
	
	public static void basicSetup() {
		if(gl == null) return;
		
		gl.glDisable(GL10.GL_POINT_SMOOTH);
		gl.glDisable(GL10.GL_LINE_SMOOTH);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		// Texture parameters apply to whichever texture is bound at the time of the call.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);		
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
	}
	
	public static void fillRect(float x1, float y1, float x2, float y2) {
		if(gl == null) return;
		
		// The four corners in strip order, (x1,y1), (x2,y1), (x1,y2), (x2,y2), form two triangles
		// that cover the rectangle.
		float[] vertices = {
				x1, y1,
				x2, y1,
				x1, y2,
				x2, y2
		};	
		byte[] indices = {
				0, 1, 2, 3,
		};
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		FloatBuffer vertexArray;
		ByteBuffer buf;
		// A direct buffer in native byte order with 4 bytes per float, because GL reads client
		// arrays from native memory.
		buf = ByteBuffer.allocateDirect(vertices.length * 4);
		buf.order(ByteOrder.nativeOrder());
		vertexArray = buf.asFloatBuffer();
		vertexArray.put(vertices);
		((Buffer) vertexArray).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexArray);
		
		ByteBuffer buf2 = ByteBuffer.allocateDirect(indices.length);
		buf2.put(indices);
		((Buffer) buf2).position(0);
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_BYTE, buf2);
		
	}
	
	
	public static void setScreenMatrix() {
		setScreenMatrix(glWidth, glHeight);
	}
	
	public static void setScreenMatrix(int sw, int sh) {
		if(gl == null) return;
		
		gl.glViewport(0, 0, sw, sh);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Uses integer halves: for 480x800 the ortho box is -240..240 by -400..400, and an odd
		// width such as 481 also gives -240..240.
		gl.glOrthof(-sw/2, sw/2, -sh/2, sh/2, -1, 100);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Flipping Y and then shifting by half the size moves the origin to the top-left, with y
		// growing downward; for example, point (0,0) maps to (-240,400) in the 480x800 box, which
		// is the top-left corner.
		gl.glScalef(1.0f, -1.0f, 1.0f);
		gl.glTranslatef(-sw/2, -sh/2, 0);
		// Resets the draw color to opaque black, so fillRect draws black until another color is
		// set.
		gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
	}
	
}
