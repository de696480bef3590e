/*
 * Tests whether two axis-aligned rectangles, each given by its corner and size, share any area.
 */
package screen.recorder.layout;

/**
 * 一些工具函数 检测矩形交叉
 */
public class RectUtils {
	/**
	 * 两个矩形有重叠时返回 true
	 * */
	public static boolean isOverlapping(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (x1 >= x2 && x1 >= x2 + width2) {
			return false;
		}
		// Rectangles that only touch count as separate: x1=0, width1=10, x2=10 meets this check
		// and returns false.
		if (x1 <= x2 && x1 + width1 <= x2) {
			return false;
		}
		if (y1 >= y2 && y1 >= y2 + height2) {
			return false;
		}
		if (y1 <= y2 && y1 + height1 <= y2) {
			return false;
		}
		return true;
	}
}
