package cn.calvenex.mdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A node of the library (a dictionary, a group, or a root) and the view settings of a dictionary.
 * Id 1 is the root of all dictionaries, id 0 the root of the groups. The handle names the node
 * held by the library manager, so every DictPref with the same handle shows the same node.
 */
public class DictPref {
    /** The stored node; its public fields are what the library file holds. */
    static class Node {
        public int id;
        public String name = "";
        public boolean disabled, group, union;
        public int zoom = 2, chn;
        public String font = "";
        public ArrayList<Node> children = new ArrayList<Node>();
        long handle;

        void copyFrom(Node other) {
            name = other.name;
            disabled = other.disabled;
            group = other.group;
            union = other.union;
            zoom = other.zoom;
            chn = other.chn;
            font = other.font;
        }
    }

    private static final HashMap<Long, Node> nodes = new HashMap<Long, Node>();
    private static long lastHandle = 0;

    static synchronized long handleOf(Node node) {
        if (node.handle == 0) {
            node.handle = ++lastHandle;
            nodes.put(node.handle, node);
        }
        return node.handle;
    }

    static synchronized Node nodeOf(long handle) {
        return nodes.get(handle);
    }

    private long fInstance;

    public DictPref(long instance) {
        fInstance = instance;
    }

    Node node() {
        return nodeOf(fInstance);
    }

    private Node child(int dictId) {
        for (Node n : node().children) {
            if (n.id == dictId) return n;
        }
        return null;
    }

    public int getDictId() { return node().id; }
    public String getDictName() { return node().name; }
    public void setDictName(String name) { node().name = name != null ? name : ""; }
    public int getChildCount() { return node().children.size(); }

    public DictPref getChildPref(int index) {
        ArrayList<Node> children = node().children;
        return index >= 0 && index < children.size() ? new DictPref(handleOf(children.get(index))) : null;
    }

    public DictPref getChildAt(int index) { return getChildPref(index); }

    /** This node itself for its own id, else its child with that id; null when there is none. */
    public DictPref findChildInfo(int dictId) {
        Node n = dictId == getDictId() ? node() : child(dictId);
        return n != null ? new DictPref(handleOf(n)) : null;
    }

    public void addChildPref(DictPref child) { node().children.add(child.node()); }

    public void removeChildDictPref(int dictId) { node().children.remove(child(dictId)); }

    /** Copies the child's settings into the child of this node with the same id. */
    public void updateChildPref(DictPref child) {
        Node n = child(child.getDictId());
        if (n != null && n != child.node()) n.copyFrom(child.node());
    }

    /** False when there is no such child or it is already at pos. */
    public boolean moveChildToPos(int dictId, int pos) {
        ArrayList<Node> children = node().children;
        Node n = child(dictId);
        if (n == null || pos < 0 || pos >= children.size() || children.indexOf(n) == pos) return false;
        children.remove(n);
        children.add(pos, n);
        return true;
    }

    /** Enabled children first, each part keeping its order. */
    public void sortChildDictOrderByStatus() {
        Collections.sort(node().children, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return (a.disabled ? 1 : 0) - (b.disabled ? 1 : 0);
            }
        });
    }

    public boolean isDisabled() { return node().disabled; }
    public void setDisabled(boolean disabled) { node().disabled = disabled; }
    public boolean isDictGroup() { return node().group; }
    public void setDictGroup(boolean group) { node().group = group; }
    public boolean isUnionGroup() { return node().union; }
    public void setUnionGroup(boolean union) { node().union = union; }

    /** A dictionary always; a group when one of its children is enabled. */
    public boolean isViewable() {
        if (!isDictGroup()) return true;
        for (Node n : node().children) {
            if (!n.disabled) return true;
        }
        return false;
    }

    public int getChnConversion() { return node().chn; }
    public void setChnConversion(int conversion) { node().chn = conversion; }
    public String getFontFace() { return node().font; }
    public void setFontFace(String fontFace) { node().font = fontFace != null ? fontFace : ""; }
    public int zoomLevel() { return node().zoom; }
    public void setZoomLevel(int level) { node().zoom = level; }
}
