/*
 * Holds a native handle, zero when made, and has native code release its object when finalized.
 */
package cn.calvenex.mdx;

public class Hunspell {
    private long fInstance;

    public Hunspell(){
        fInstance = 0;
    }
    @Override
    protected void finalize() throws Throwable {
        releaseCppObject();     // 释放对应的 C++ 对象
        super.finalize();
    }
    private native void releaseCppObject();
}
