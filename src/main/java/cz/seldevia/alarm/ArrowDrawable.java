/*
 * Draws a filled, single-color triangle from its bounds, oriented by the given direction. draw
 * builds the path from the current bounds on every call, so resizing the drawable reshapes the
 * arrow. Alpha and color filters are ignored, and the opacity is reported as unknown.
 */
package cz.seldevia.alarm;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

    private int color = 0xff000000;
    private Direction direction = Direction.NORTH;

    public enum Direction{
        NORTH, SOUTH, EAST, WEST
    }

    public ArrowDrawable (int color, Direction direction){
        super();
        this.color = color;
        this.direction = direction;
    }

    private Path createTrianglePath(){
        Point one, two, three;
        Rect rekt = this.getBounds();
        // The side length comes from the bounds' width only; the height is not read.
        int side = rekt.right - rekt.left;

        switch(this.direction){
            // For bounds 0,0 to 20,20, NORTH gives a base from (0,20) to (20,20) with the apex at
            // (10,0), and SOUTH mirrors it, with the base on the top edge and the apex at (10,20).
            case NORTH:
                one = new Point(rekt.left, rekt.bottom);
                two = new Point(one.x+side, one.y);
                three = new Point(one.x+side/2, one.y-side);
                break;

            case SOUTH:
                one = new Point(rekt.left, rekt.top);
                two = new Point(one.x+side, one.y);
                three = new Point(one.x+side/2, one.y+side);
                break;

            // EAST and WEST use a vertical base of side length on the left or right edge, with the
            // apex side pixels further out horizontally.
            case EAST:
                one = new Point(rekt.left, rekt.top);
                two = new Point(one.x, one.y+side);
                three = new Point(one.x-side, one.y+side/2);
                break;

            case WEST:
            default:
                one = new Point (rekt.right, rekt.top);
                two = new Point(one.x, one.y+side);
                three = new Point(one.x+side, one.y+side/2);
                break;

        }
        Path path = new Path();

        path.moveTo(one.x, one.y);
        path.lineTo(two.x, two.y);
        path.lineTo(three.x, three.y);

        return path;
    }

    public int getColor(){
        return this.color;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.getColor());

        canvas.drawPath(createTrianglePath(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        return;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
