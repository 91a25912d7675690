package cn.calvenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.calvenex.mdx.DictPref;
import cn.calvenex.utils.MenuIconTinter;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Static helpers shared by the screens: dialogs, the soft keyboard, menus and file names.
 */
public class AppDialogs {
	/**
	 * A titleId of 0 gives a dialog without title; a null listener leaves its button out.
	 */
	public static AlertDialog.Builder createConfirmDialog(Context context, int messageId, int titleId,
														  DialogInterface.OnClickListener okListener,
														  DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(messageId).setCancelable(true);
		if (titleId != 0)
			builder.setTitle(titleId);
		if (okListener != null)
			builder.setPositiveButton(android.R.string.ok, okListener);
		return builder.setNegativeButton(android.R.string.cancel, cancelListener);
	}

	/**
	 * The hex MD5 of the id, so the raw device id is never shown.
	 */
	public static String encodeId(String id) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8")))
				sb.append(String.format("%02X", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The icon of a dictionary is the .png beside its file; null when there is none.
	 */
	public static File getDictIconFile(String dictName) {
		if (dictName == null || dictName.isEmpty())
			return null;
		File png = new File(stripExtension(dictName) + ".png");
		return png.isFile() ? png : null;
	}

	public static void loadDictIcon(DictPref pref, Context context, ImageView iv) {
		File png = pref.isDictGroup() ? null : getDictIconFile(pref.getDictName());
		if (png != null)
			iv.setImageURI(Uri.fromFile(png));
		else
			iv.setImageResource(R.drawable.ic_drawer_item);
	}

	/**
	 * "/sdcard/dicts/Oxford.mdx" gives "Oxford".
	 */
	public static String getDisplayName(String path) {
		return stripExtension(getFileName(path));
	}

	/**
	 * The part after the last '.' of the file name, without the dot; "" when there is none.
	 */
	public static String getFileExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	/**
	 * The part after the last '/' or '\' (MDD keys use '\').
	 */
	public static String getFileName(String path) {
		if (path == null)
			return "";
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(sep + 1);
	}

	public static String getFontDisplayName(String face) {
		return getDisplayName(face);
	}

	public static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > sep ? path.substring(0, dot) : path;
	}

	/**
	 * The text on the clipboard, or null when it holds none.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = cm != null ? cm.getPrimaryClip() : null;
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null)
			return null;
		return clip.getItemAt(0).getText().toString();
	}

	/**
	 * "en", "en_US" and "en-US" are accepted.
	 */
	public static Locale parseLocale(String name) {
		String[] parts = name.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * The list and the entry sit side by side on a screen at least 600dp wide.
	 */
	public static boolean isSplitViewSupported(Activity activity) {
		return activity != null && activity.getResources().getConfiguration().screenWidthDp >= 600;
	}

	public static void showSoftKeyboard(Activity activity) {
		View view = activity != null ? activity.getCurrentFocus() : null;
		if (view != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity != null ? activity.getWindow().getDecorView() : null;
		if (view != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void onSearchFocused(Activity activity) {
		showSoftKeyboard(activity);
	}

	public static void onSearchFocusLost(Activity activity) {
		hideSoftKeyboard(activity);
	}

	/**
	 * Icons show in overflow lists too; action-bar icons are white, the others grey (readable on the
	 * bars and in the lists), each dimmed when its item is disabled.
	 */
	public static void tintMenuIcons(Activity activity, Menu menu) {
		if (activity == null || menu == null)
			return;
		MenuIconTinter.showOptionalIcons(menu);
		MenuIconTinter.tintAllItems(activity.getResources(), menu, Color.WHITE, Color.GRAY);
	}
}
