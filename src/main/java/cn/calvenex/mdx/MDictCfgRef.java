package cn.calvenex.mdx;

public class MDictCfgRef {
    private long fInstance;
    // The options an entry page is made with (MdxDictBase reads them)
    int defaultExpandCount = -1;
    boolean expandOnlyCurrent, autoResizeImage, gestureEnableTap, smartChnLookup;

    /**
     * Keeps the handle passed in; the setters keep the options for the pages made afterwards.
     */
    public MDictCfgRef(long instance) {
        fInstance = instance;
    }

    public void setPrefDefaultExpandCount(int count) { defaultExpandCount = count; }
    public void setPrefExpandOnlyCurrent(boolean newValue) { expandOnlyCurrent = newValue; }
    public void setPrefAutoResizeImage(boolean newValue) { autoResizeImage = newValue; }
    public void setPrefGestureEnableTap(boolean newValue) { gestureEnableTap = newValue; }
    public void setPrefSmartChnLookup(boolean newValue) { smartChnLookup = newValue; }

}
