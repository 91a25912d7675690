package cn.calvenex.mdx;

public class MdxLibraryMgrRef {
    private long fInstance = 0;

    public MdxLibraryMgrRef(long instance) {
        fInstance = instance;
    }

    public DictPref newDictPref() {
        return new DictPref(createDictPrefN());
    }

    /** Copies the node's settings into the library's node with the same id, when that is another node. */
    public void updateDictPref(DictPref dictPref) {
        DictPref.Node n = find(DictPref.nodeOf(fInstance), dictPref.getDictId());
        if (n != null && n != dictPref.node()) n.copyFrom(dictPref.node());
    }

    /** The node with this id among the root, its children and the children of node 1. */
    private static DictPref.Node find(DictPref.Node root, int dictId) {
        if (root.id == dictId) return root;
        for (DictPref.Node n : root.children) {
            if (n.id == dictId) return n;
            if (n.id == 1 && root.id == 0) {
                DictPref.Node d = find(n, dictId);
                if (d != null) return d;
            }
        }
        return null;
    }

    private static int maxId(DictPref.Node node) {
        int max = node.id;
        for (DictPref.Node n : node.children) max = Math.max(max, n.id == 1 ? maxId(n) : n.id);
        return max;
    }

    public DictPref getDictPref(int dictId) {
        long n = getDictPrefN(dictId);
        return n != 0 ? new DictPref(n) : null;
    }

    public DictPref getRootDictPref() {
        return new DictPref(getRootDictPrefN());
    }

    /** A new node, not yet in the library, with the next free id. */
    private long createDictPrefN() {
        DictPref.Node n = new DictPref.Node();
        n.id = maxId(DictPref.nodeOf(fInstance)) + 1;
        return DictPref.handleOf(n);
    }

    private long getDictPrefN(int dictId) {
        DictPref.Node n = find(DictPref.nodeOf(fInstance), dictId);
        return n != null ? DictPref.handleOf(n) : 0;
    }

    /** The handle is the one of root 0. */
    private long getRootDictPrefN() {
        return fInstance;
    }
}
