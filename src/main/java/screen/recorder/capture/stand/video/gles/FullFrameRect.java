/*
 * Draws an external texture across the whole viewport as a four-vertex triangle strip, handing
 * fixed position and texture-coordinate buffers and an identity projection matrix to a
 * Texture2dProgram. createTextureObject delegates to the same program, so the texture it returns
 * suits the shader drawFrame uses.
 */
package screen.recorder.capture.stand.video.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A rectangle covering the whole viewport, drawn with a Texture2dProgram.
 */
public class FullFrameRect {
    /**
     * Corners in the order bottom-left, bottom-right, top-left, top-right, which a triangle strip
     * turns into two triangles covering the quad; RECT_TEX maps the same corners to 0..1.
     */
    private static final float[] RECT = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] RECT_TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final FloatBuffer vertexBuffer = toBuffer(RECT);
    private final FloatBuffer texBuffer = toBuffer(RECT_TEX);
    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    /**
     * texMatrix is the SurfaceTexture transform.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(IDENTITY, vertexBuffer, 4, texMatrix, texBuffer, textureId);
    }

    /**
     * Stretches the texture over a width x height viewport (RecordingConfig.SCALE_STRETCH, the only
     * scale mode).
     */
    public void drawScaled(int textureId, int scaleMode, int width, int height) {
        // The identity is passed as texture matrix here, so no SurfaceTexture transform is
        // applied.
        GLES20.glViewport(0, 0, width, height);
        drawFrame(textureId, IDENTITY);
    }

    private static FloatBuffer toBuffer(float[] coords) {
        // Direct buffer in native byte order, 4 bytes per float, as GL needs for client-side
        // arrays; position is reset to 0 so GL reads from the first coordinate.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }
}
