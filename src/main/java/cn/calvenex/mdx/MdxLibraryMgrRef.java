package cn.calvenex.mdx;

public class MdxLibraryMgrRef {
    private long fInstance = 0;

    public MdxLibraryMgrRef(long instance) {
        fInstance = instance;
    }

    public DictPref newDictPref() {
        return new DictPref(createDictPrefN());
    }

    public native void updateDictPref(DictPref dictPref);

    public DictPref getDictPref(int dictId) {
        long n = getDictPrefN(dictId);
        return n != 0 ? new DictPref(n) : null;
    }

    public DictPref getRootDictPref() {
        return new DictPref(getRootDictPrefN());
    }

    private native long createDictPrefN();

    private native long getDictPrefN(int dictId);

    private native long getRootDictPrefN();
}
