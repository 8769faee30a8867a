/*
 * Holds a shared default ResultCell and a mutable static current cell.
 */
package debug;

import D.ResultCell;

public abstract class CallerHolder {
    public static final ResultCell DEFAULT = new ResultCell(null, null, null, 4);
    public static ResultCell current;
}
