package cn.calvenex.mdx;

import android.icu.text.Transliterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * An open dictionary: one .mdx file (with the .mdd beside it), or a union group over several.
 * The no-argument constructor gives an empty, invalid dictionary.
 */
public class MdxDictBase {
    private static final String[] CHN_CONVERSION = {null, "Hant-Hans", "Hans-Hant"};
    // The page's script the views call: anchors, positions and the highlighted matches of a search
    private static final String SCRIPT = "<style>.mdict_match{background:#ff0}.mdict_cursor{background:#f90}</style><script>var $MDict={m:[],c:-1,"
            + "findAnchor:function(d,n){n=decodeURIComponent(n.replace(/\\+/g,' '));return d.getElementsByName(n)[0]||d.getElementById(n);},"
            + "getElementAbsPos:function(e){if(!e)return{top:-1,left:-1};var t=0,l=0;for(;e;e=e.offsetParent){t+=e.offsetTop;l+=e.offsetLeft;}return{top:t,left:l};},"
            + "getOffset:function(e){return this.getElementAbsPos(e);},"
            + "scrollToMatchPos:function(i){if(this.c>=0)this.m[this.c].className='mdict_match';this.c=i<this.m.length?i:-1;"
            + "if(this.c<0)return null;this.m[i].className='mdict_cursor';return this.m[i];},"
            + "HighlightAllOccurrencesOfString:function(w,max,restart){var m=this.m,i,n,k,s;for(i=0;i<m.length;i++){n=m[i].parentNode;"
            + "n.replaceChild(m[i].firstChild,m[i]);n.normalize();}m=this.m=[];this.c=-1;w=w.toLowerCase();if(!w)return 0;"
            + "var it=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),a=[];while(n=it.nextNode())a.push(n);"
            + "for(i=0;i<a.length;i++)for(n=a[i];m.length<max&&(k=n.nodeValue.toLowerCase().indexOf(w))>=0;){"
            + "s=document.createElement('span');s.className='mdict_match';n=n.splitText(k);n.parentNode.insertBefore(s,n);"
            + "n=n.splitText(w.length);s.appendChild(n.previousSibling);m.push(s);}return m.length;}};</script>";

    private DictPref pref;
    private MdxFile mdx, mdd;
    private HashMap<String, String[]> styles = new HashMap<String, String[]>();
    private ArrayList<MdxDictBase> members = new ArrayList<MdxDictBase>();  // a union group's dictionaries

    public MdxDictBase() {
    }

    /** Opens the dictionary or group of a library node; an invalid MdxDictBase when it can't. */
    public static MdxDictBase open(DictPref pref) {
        MdxDictBase dict = new MdxDictBase();
        if (pref == null) {
            return dict;
        }
        dict.pref = pref;
        if (pref.isDictGroup()) {
            for (int i = 0; pref.isUnionGroup() && i < pref.getChildCount(); i++) {
                MdxDictBase member = pref.getChildPref(i).isDisabled() ? null : open(pref.getChildPref(i));
                if (member != null && member.mdx != null) {
                    dict.members.add(member);
                }
            }
            return dict;
        }
        String path = pref.getDictName();
        try {
            dict.mdx = MdxFile.open(new File(path));
        } catch (IOException e) {
            return dict;
        }
        File mddFile = new File(path.replaceAll("\\.[^./]*$", "") + ".mdd");
        try {
            dict.mdd = mddFile.isFile() ? MdxFile.open(mddFile) : null;
        } catch (IOException e) {
            dict.mdd = null;
        }
        // StyleSheet: lines in threes, a style number, the text put before and the text put after
        String[] lines = dict.header("StyleSheet").split("\r?\n", -1);
        for (int i = 0; i + 2 < lines.length; i += 3) {
            dict.styles.put(lines[i].trim(), new String[]{lines[i + 1], lines[i + 2]});
        }
        return dict;
    }

    public static boolean isMdxCmd(String text) {
        return text.trim().equalsIgnoreCase(":about");
    }

    public boolean isValid() {
        return mdx != null || !members.isEmpty();
    }

    public boolean canRandomAccess() {
        return mdx != null;
    }

    public int getEntryCount() {
        return mdx != null ? mdx.getEntryCount() : 0;
    }

    public DictPref getDictInfo() {
        return pref;
    }

    /** From the entry's headword on, up to max entries: one entry per headword, with a sibling per dictionary. */
    public void getEntries(DictEntry from, int max, ArrayList<DictEntry> entries) {
        String start = MdxFile.sortKey(from.getHeadword(), false, true, false);
        TreeMap<String, DictEntry> merged = new TreeMap<String, DictEntry>();
        for (MdxDictBase dict : dicts()) {
            for (int i = dict.mdx.locate(from.getHeadword()), n = 0; i < dict.getEntryCount() && n < max; i++) {
                String key = dict.mdx.getKey(i), sortKey = MdxFile.sortKey(key, false, true, false);
                DictEntry entry = merged.get(sortKey);
                if (sortKey.compareTo(start) < 0 || (entry != null && entry.getSiblingAt(entry.getSiblingCount() - 1).getDictId() == dict.getDictId())) {
                    continue;
                }
                if (entry == null) {
                    merged.put(sortKey, entry = new DictEntry(0, key, getDictId()));
                    n++;
                }
                entry.addSibling(new DictEntry(i, key, dict.getDictId()));
            }
        }
        for (DictEntry entry : merged.values()) {
            if (entries.size() < max) {
                entries.add(mdx != null ? entry.getSiblingAt(0) : entry);
            }
        }
    }

    public void readEntry(DictEntry entry) {
        getHeadword(entry);
    }

    public void getHeadword(DictEntry entry) {
        if (mdx != null && entry.getEntryNo() >= 0 && entry.getEntryNo() < mdx.getEntryCount()) {
            entry.setHeadword(mdx.getKey(entry.getEntryNo()));
            entry.setDictId(getDictId());
        }
    }

    /** The entry nearest to the text: the first whose headword is not before it. */
    public void locateEntry(String text, boolean a, boolean b, boolean c, boolean d, DictEntry entry) {
        ArrayList<DictEntry> found = new ArrayList<DictEntry>();
        getEntries(new DictEntry(-1, text, getDictId()), 1, found);
        if (!found.isEmpty()) {
            entry.setEntryNo(found.get(0).getEntryNo());
            entry.setHeadword(found.get(0).getHeadword());
            entry.setDictId(found.get(0).getDictId());
            for (int i = 0; i < found.get(0).getSiblingCount(); i++) {
                entry.addSibling(found.get(0).getSiblingAt(i));
            }
        }
    }

    /** The header's title of the dictionary with that id (this one or a member); else the file's or group's name. */
    public String getTitle(int dictId, boolean b) {
        MdxDictBase dict = member(dictId);
        String title = dict.header("Title").trim();
        if (dict.mdx == null || title.isEmpty() || title.startsWith("Title (No HTML")) {
            title = dict.pref == null ? "" : dict.mdx == null ? dict.pref.getDictName()
                    : new File(dict.pref.getDictName()).getName().replaceAll("\\.[^.]*$", "");
        }
        return title;
    }

    public DictPref getViewSetting() {
        return pref;
    }

    public void setViewSetting(DictPref pref) {
        this.pref = pref;
    }

    /** A file of the .mdd by its key ("\\a.png"), from the dictionary with that id first; null when absent. */
    public byte[] getDataEntry(int dictId, String name, boolean b) {
        ArrayList<MdxDictBase> dicts = dicts();
        dicts.add(0, member(dictId));
        for (MdxDictBase dict : dicts) {
            int i = dict.mdd != null ? dict.mdd.find(name) : -1;
            try {
                if (i >= 0) {
                    return dict.mdd.getRecordBytes(i);
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public boolean hasDataEntry(String name, boolean b) {
        for (MdxDictBase dict : dicts()) {
            if (dict.mdd != null && dict.mdd.find(name) >= 0) {
                return true;
            }
        }
        return false;
    }

    private int getDictId() {
        return pref != null ? pref.getDictId() : -1;
    }

    private String header(String name) {
        String value = mdx != null ? mdx.getHeader(name) : null;
        return value != null ? value : "";
    }

    /** This dictionary, or a union group's members. */
    private ArrayList<MdxDictBase> dicts() {
        ArrayList<MdxDictBase> dicts = new ArrayList<MdxDictBase>(members);
        if (mdx != null) {
            dicts.add(this);
        }
        return dicts;
    }

    /** The member with that id; this dictionary when there is none. */
    private MdxDictBase member(int dictId) {
        for (MdxDictBase dict : members) {
            if (dict.getDictId() == dictId) {
                return dict;
            }
        }
        return this;
    }

    /** The headword's entry number, trying its Chinese conversions too when smart lookup is on; -1 when absent. */
    private int find(String headword) {
        int no = mdx.find(headword);
        for (int i = 1; no < 0 && i < CHN_CONVERSION.length && MdxEngine.getEngine().smartChnLookup; i++) {
            no = mdx.find(Transliterator.getInstance(CHN_CONVERSION[i]).transliterate(headword));
        }
        return no;
    }

    /**
     * The entry shown for this one: a command stays as it is; a union group's entry gets a sibling
     * per member that has the headword; "@@@LINK=" records are followed (at most 10 times).
     */
    DictEntry calcFinalEntry(DictEntry entry) {
        DictEntry result = new DictEntry(entry);
        if (entry.isSysCmd() || !isValid()) {
            return result;
        }
        MdxDictBase dict = member(entry.getDictId());
        if (dict.mdx == null) {
            result = new DictEntry(-1, entry.getHeadword(), getDictId());
            for (MdxDictBase m : members) {
                DictEntry sibling = m.calcFinalEntry(new DictEntry(-1, entry.getHeadword(), m.getDictId()));
                if (sibling.isValid()) {
                    result.setEntryNo(0);
                    result.addSibling(sibling);
                }
            }
            return result;
        }
        int no = entry.getEntryNo() >= 0 && entry.getEntryNo() < dict.getEntryCount() && entry.getDictId() == dict.getDictId()
                ? entry.getEntryNo() : dict.find(entry.getHeadword());
        try {
            for (int i = 0; i < 10 && no >= 0 && dict.mdx.getRecordText(no).startsWith("@@@LINK="); i++) {
                int target = dict.find(dict.mdx.getRecordText(no).substring(8).trim());
                if (target < 0) {
                    break;
                }
                no = target;
            }
        } catch (IOException e) {
            no = -1;
        }
        result = new DictEntry(no, no >= 0 ? dict.mdx.getKey(no) : entry.getHeadword(), dict.getDictId());
        return result;
    }

    /**
     * The HTML page of an entry: every record under its headword (a union entry: each member's, in
     * a section with its title; only the one of ref's dictionary when ref names a member), or the
     * ":about" page of a command entry; "" when there is nothing to show.
     */
    String getPage(DictEntry entry, DictEntry ref) {
        StringBuilder body = new StringBuilder();
        MDictCfgRef cfg = MdxEngine.getEngine();
        if (entry.isSysCmd() && isMdxCmd(entry.getHeadword())) {
            for (MdxDictBase dict : dicts()) {
                body.append("<h3>").append(getTitle(dict.getDictId(), false)).append("</h3>").append(dict.header("Description"));
            }
        } else if (entry.isUnionDictEntry()) {
            for (int i = 0; i < entry.getSiblingCount(); i++) {
                DictEntry sibling = entry.getSiblingAt(i);
                if (ref == null || ref.getDictId() == -1 || ref.getDictId() == sibling.getDictId()) {
                    body.append("<details").append(cfg.defaultExpandCount < 0 || i < cfg.defaultExpandCount ? " open" : "")
                            .append(cfg.expandOnlyCurrent ? " ontoggle=\"if(this.open)for(var d of document.querySelectorAll('details'))if(d!=this)d.open=false\"" : "")
                            .append("><summary>").append(getTitle(sibling.getDictId(), false)).append("</summary>")
                            .append(member(sibling.getDictId()).getRecords(sibling)).append("</details>");
                }
            }
        } else if (entry.isValid()) {
            body.append(member(entry.getDictId()).getRecords(entry));
        }
        if (body.length() == 0) {
            return "";
        }
        String text = body.toString();
        int conversion = pref.getChnConversion();
        if (conversion == 1 || conversion == 2) {
            // only the text between the tags
            Transliterator t = Transliterator.getInstance(CHN_CONVERSION[conversion]);
            StringBuilder sb = new StringBuilder();
            for (String part : text.split("(?=<)|(?<=>)")) {
                sb.append(part.startsWith("<") ? part : t.transliterate(part));
            }
            text = sb.toString();
        }
        String font = pref.getFontFace();
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<base href=\"mdx://calvenex.cn/" + entry.getDictId() + "/\"><style>"
                + (font.isEmpty() ? "" : "@font-face{font-family:'dict_font';src:url('file://" + font + "')}")
                + "body{font-size:" + (60 + pref.zoomLevel() * 20) + "%" + (font.isEmpty() ? "" : ";font-family:'dict_font'") + "}"
                + (cfg.autoResizeImage ? "img{max-width:100%;height:auto}" : "")
                + "</style>" + SCRIPT + "</head><body>" + text + "</body></html>";
    }

    /** Every record under the entry's headword, the StyleSheet's `n` markers replaced; a "@@@LINK=" record as its link. */
    private String getRecords(DictEntry entry) {
        StringBuilder sb = new StringBuilder();
        try {
            int first = mdx.find(mdx.getKey(entry.getEntryNo()));
            for (int i = first; i < mdx.getEntryCount() && (i == first || mdx.find(mdx.getKey(i)) == first); i++) {
                String text = mdx.getRecordText(i);
                if (i > first) {
                    sb.append("<hr>");
                }
                if (text.startsWith("@@@LINK=")) {
                    String target = text.substring(8).trim();
                    sb.append("<a href=\"entry://").append(target).append("\">").append(target).append("</a>");
                    continue;
                }
                String[] parts = styles.isEmpty() ? new String[]{text} : text.split("`(?=\\d+`)", -1);
                sb.append(parts[0]);
                for (int j = 1; j < parts.length; j++) {
                    int tick = parts[j].indexOf('`');
                    String[] style = styles.get(parts[j].substring(0, tick));
                    String part = parts[j].substring(tick + 1);
                    sb.append(style != null ? style[0] + part + style[1] : part);
                }
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }
}
