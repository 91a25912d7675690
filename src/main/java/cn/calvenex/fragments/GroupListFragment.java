/*
 * Lists groups by pointing the inherited list at root id 0.
 */
package cn.calvenex.fragments;

public class GroupListFragment extends DictListFragment {
    public GroupListFragment(){
        setDictType(0);
    }
}
