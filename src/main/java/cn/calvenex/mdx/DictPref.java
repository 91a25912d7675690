package cn.calvenex.mdx;

/**
 * A node of the library (a dictionary, a group, or a root) and the view settings of a dictionary.
 * Id 1 is the root of all dictionaries, id 0 the root of the groups. The handle names the node
 * held by the library manager, so every DictPref with the same handle shows the same node.
 */
public class DictPref {
    // TODO(lib): node store behind the handle, and every body below
    private long fInstance;

    public DictPref(long instance) {
        fInstance = instance;
    }

    public int getDictId() { return 0; }
    public String getDictName() { return ""; }
    public void setDictName(String name) { }
    public int getChildCount() { return 0; }
    public DictPref getChildPref(int index) { return null; }
    public DictPref getChildAt(int index) { return getChildPref(index); }
    public DictPref findChildInfo(int dictId) { return null; }
    public void addChildPref(DictPref child) { }
    public void removeChildDictPref(int dictId) { }
    public void updateChildPref(DictPref child) { }
    public void moveChildToPos(int dictId, int pos) { }
    public void sortChildDictOrderByStatus() { }
    public boolean isDisabled() { return false; }
    public void setDisabled(boolean disabled) { }
    public boolean isDictGroup() { return false; }
    public void setDictGroup(boolean group) { }
    public boolean isUnionGroup() { return false; }
    public void setUnionGroup(boolean union) { }
    public boolean isViewable() { return true; }
    public int getChnConversion() { return 0; }
    public void setChnConversion(int conversion) { }
    public String getFontFace() { return ""; }
    public void setFontFace(String fontFace) { }
    public int zoomLevel() { return 2; }
    public void setZoomLevel(int level) { }
}
