/*
 * Stores a rectangle as edge coordinates built from a position and a size, and tests whether
 * points lie inside it.
 */
package unnamed;

/**
* Rectangle stored as its left, top, right and bottom edges.
*/
public final class Rect
{

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect()
    {

    }

    public Rect(int x, int y, int w, int h)
    {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }

    /**
     * All comparisons are strict, so edge points are outside: for Rect(0,0,10,10), (5,5) is inside
     * but (0,5) and (10,5) are not.
     */
    public final boolean contains(int x, int y)
    {
        if (x > left && y > top && x < right && y < bottom)
        {
            return true;
        }
        return false;
    }

    public final String toString()
    {
        return "[" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
