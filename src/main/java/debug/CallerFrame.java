package debug;

/**
 * 协程的堆栈帧。
 */
public interface CallerFrame {
    /**
     * 返回调用方的堆栈帧。
     */
    public CallerFrame getCallerFrame();
}
