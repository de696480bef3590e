package screen.recorder.modules.edit.picture.operation.addtext;

import android.graphics.PointF;

import java.util.List;

/**
 * Point-in-polygon test by counting edge crossings of a ray from the point.
 */
public class PolygonHitTester {

    // Number of sides in the polygon. You can also think of this as the number of
    // points in xs and ys.
    private int vertexCount;

    // Arrays containing the x- and y-coordinates of each point.
    private float[] xs;
    private float[] ys;

    public PolygonHitTester(List<PointF> pointFs){
        vertexCount = pointFs.size();
        xs = new float[vertexCount];
        ys = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            xs[i] = pointFs.get(i).x;
            ys[i] = pointFs.get(i).y;
        }
    }

    // Tests whether the point x, y lies within the polygon described by the
    // polygon. Uses the Jordan Curve algorithm to determine "insideness".
    public boolean contains(float x, float y) {
        int i, j;
        boolean oddTransitions;

        oddTransitions = false;
        // j trails i, so each pass tests edge j to i, starting with the closing edge. No vertices
        // means false.
        for (i = 0, j = vertexCount -1; i < vertexCount; j = i++) {
            // One end strict, one inclusive: a vertex on the ray counts once and horizontal edges
            // are skipped, so the division below never divides by zero.
            if (ys[i] < y && ys[j] >= y || ys[j] < y && ys[i] >= y) {
                if (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x)
                    oddTransitions = !oddTransitions;
            }
        }
        return oddTransitions;
    }
}
