// Stands in for a small record of the Kotlin runtime's coroutine debug support, named D.ResultCell here
// (debug.CallerHolder keeps a default one and a current one): three looked-up references, null when not
// available, and a flag word. Only needed to compile.
package D;

public final class ResultCell {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int flags;

    public ResultCell(Object first, Object second, Object third, int flags) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.flags = flags;
    }
}
