package cn.calvenex.mdx;

public class MDictCfgRef {
    private long fInstance;

    /**
     * Keeps the handle passed in, and the native setters act through it.
     */
    public MDictCfgRef(long instance) {
        fInstance = instance;
    }

    public native void setPrefDefaultExpandCount(int count);
    public native void setPrefExpandOnlyCurrent(boolean newValue);
    public native void setPrefAutoResizeImage(boolean newValue);
    public native void setPrefGestureEnableTap(boolean newValue);
    public native void setPrefSmartChnLookup(boolean newValue);

}
