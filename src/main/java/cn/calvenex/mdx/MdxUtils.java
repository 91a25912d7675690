package cn.calvenex.mdx;

import java.util.Locale;

public class MdxUtils {

	public static native DictEntry CalcFinalEntryInDict(MdxDictBase dict, boolean bUrlDecoded, DictEntry entry);

    public static native byte[] decodeSpeex(byte[] speex_data, boolean enhanced);
    
    // commands starting with '@' match by prefix, the others match exactly
    private static final String[] SPECIAL_COMMANDS = {
    	":aboutapp", ":help", "@:loglevel="
    };
    
    /**
     * Lowercasing with Locale.US keeps prefix matching independent of the device locale. For
     * example, ":LogLevel=3" matches "@:loglevel=". A null str throws NullPointerException.
     */
    public static boolean isSpecialCommand(String str) {    	
    	String lower = str.toLowerCase(Locale.US);

		for (String cmd : SPECIAL_COMMANDS) {
			if (cmd.charAt(0) == '@') {
				if (lower.startsWith(cmd.substring(1))) { 
					return true;
				}
			}else if (cmd.equalsIgnoreCase(str)) {
				return true;
			}
		}

		return false;

    }
}
