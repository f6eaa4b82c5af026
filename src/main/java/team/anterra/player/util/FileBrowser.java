/*
 * Models a file picker as a flat list of entries that a UI shows and selects. While currentDir is
 * null the list holds the start locations kept in initialDirs; otherwise reload lists currentDir
 * from disk, headed by a root entry and a parent entry. selectEntry moves currentDir according to
 * the chosen entry's type code (1 root, 2 parent, 3 directory, 4 file), tells the listener and
 * reloads, while a file entry only goes to the listener. The constructor runs init, which every
 * other method relies on, and reset or addItem fill the start locations.
 */
package team.anterra.player.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import team.halva.android.stb.home.tvplayerplus.release.R;

public class FileBrowser {
	/**
	 * Drawable resource ids assigned in init; fileIcon stays null there, so file entries carry no
	 * icon.
	 */
	private Integer directoryIcon;
	private Integer primaryStorageIcon;
	private Integer usbStorageIcon;
	private Integer rootIcon;
	private Integer parentIcon;
	private Integer fileIcon;
	
	/**
	 * Entries currently shown; reload rebuilds this same list in place, and getEntries hands it
	 * out directly.
	 */
	private ArrayList<FileEntry> items;
	/**
	 * Start locations, each a type-3 entry whose name is a full path and whose label is the
	 * display title.
	 */
	private ArrayList<FileEntry> initialDirs;
	
	/**
	 * Allowed extensions without the dot, compared case-sensitively; an empty set lets every file
	 * through.
	 */
	private HashSet<String> extensions;
	
	/**
	 * Directory being browsed, or null while the start locations are shown.
	 */
	private File currentDir = null;
	
	private FileBrowserListener listener;
	
	private Context context;
	
	public FileBrowser(Context ctx, int defaultDirsResId){
		context = ctx;
		init();
	}
	
	/**
	 * True when dir's path string equals a start entry's name, for example "/mnt" after
	 * addStorageDirs; the parent entry uses this to return to the start list instead of climbing
	 * above a start location.
	 */
	private boolean isInitialDirectory(File dir){
		String dirName = dir.getPath();
		
		for(FileEntry entry : initialDirs){
			if(entry.getName().equals(dirName))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when there is none: "clip.part1.mkv"
	 * gives "mkv", "README" gives "".
	 */
	private String getExtension(String name){
		String result = "";
		int idx = name.lastIndexOf('.');
		
		if(idx > -1)
			result = name.substring(idx+1);
		
		return result;
	}
	
	private int getStorageIcon(String path){
		// USB when the path contains "usb" or "/udis" anywhere; the double negation is the same
		// test written as "not neither".
		boolean usb = !(!path.contains("usb") && !path.contains("/udis"));
		return usb ? usbStorageIcon : primaryStorageIcon;
	}
	
	private String getDisplayName(String path){
		// Only the exact external storage path gets the localized internal-storage title; any
		// other path is shown as itself.
		String result = path.equals(Environment.getExternalStorageDirectory().getPath()) ? context.getResources().getString(R.string.filebrowser_internalstorage) : path;
		return result;
	}
	
	public FileEntry getEntry(int position){
		return items.get(position);
	}
	
	/**
	 * Orders by type code first, giving root, parent, directories, then files, and then by name
	 * with String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". A null on
	 * either side counts as equal.
	 */
	Comparator itemComparator = new Comparator<FileEntry>() {

		@Override
		public int compare(FileEntry item1, FileEntry item2) {
			if(item1 == null || item2 == null)
				return 0;
				
			if(item2.getType() != item1.getType())
				return item1.getType().compareTo(item2.getType());
			else
				return item1.getName().compareTo(item2.getName());
		}
	};
	
	/**
	 * Fallback start list: "/mnt" always, then the primary and secondary storage paths from
	 * ChannelControlListener when they are non-null, both shown with the primary storage icon.
	 */
	public void addStorageDirs(){
		addItem("/mnt", context.getResources().getString(R.string.filebrowser_mounteddirs), null, directoryIcon);
		String storage = ChannelControlListener.primaryStoragePath;
		if(storage != null)
			addItem(storage, context.getResources().getString(R.string.filebrowser_primarysdcard), null, primaryStorageIcon);
		
		storage = ChannelControlListener.secondaryStoragePath;
		if(storage != null)
			addItem(storage, context.getResources().getString(R.string.filebrowser_secondarysdcard), null, primaryStorageIcon);
	}
	
	/**
	 * Surrounding spaces are trimmed, so " mkv" and "mkv" are the same entry in the set.
	 */
	public void addExtension(String value){
		extensions.add(value.trim());
	}
	
	/**
	 * Every start entry is added as a directory (type 3), so selecting it opens name as a path.
	 */
	public void addItem(String name, String label, String detail, Integer icon){
		initialDirs.add(new FileEntry(3, name, label, detail, icon));
	}
	
	public void setListener(FileBrowserListener listener){
		this.listener = listener;
	}
	
	/**
	 * Returns false only for a file, which leaves currentDir and items unchanged. The listener is
	 * told of a directory change before reload, so items still hold the old listing at that
	 * moment.
	 */
	public boolean selectEntry(FileEntry entry){
		switch(entry.getType()){
		case 1: // root
			currentDir = null;
			break;
		
		case 2: // parent
			// Going up from a start location returns to the start list rather than to its parent
			// on disk.
			if(isInitialDirectory(currentDir))
				currentDir = null;
			else
				currentDir = currentDir.getParentFile();
			break;
		
		case 4: // file
			if(listener != null)
				listener.onFileSelected(currentDir, entry);
			return false;
			
		case 3: // directory
			if(currentDir != null)
				Log.w("!!!", currentDir.getPath() + " | " + currentDir.getAbsolutePath());
				
			// From the start list the entry name is already a full path and is used as is; inside
			// a directory it is appended, so "/mnt" plus "usb1" gives "/mnt/usb1".
			currentDir = new File((currentDir == null ? "" : currentDir.getPath() + File.separator)+entry.getName());
			break;
		}
		
		if(listener != null)
			listener.onDirectoryChanged(currentDir, entry);
		
		reload();
		
		return true;
	}
	
	public void reload(){
		items.clear();
		// The start list keeps the order entries were added in; only directory listings are sorted
		// below.
		if(currentDir == null){
			items.addAll(initialDirs);
		}else{
			items.add(new FileEntry(1, context.getResources().getString(R.string.filebrowser_root), null, null, rootIcon));
			items.add(new FileEntry(2, context.getResources().getString(R.string.filebrowser_parent), null, null, parentIcon));
			
			// listFiles returns null when the directory cannot be listed, which leaves just the
			// root and parent entries.
			File[] files = currentDir.listFiles();
			if(files != null){
				for(File file : files){
					if(!file.canRead() || file.getName().startsWith("."))
						continue;
					
					if(file.isDirectory())
						items.add(new FileEntry(3, file.getName(), null, null, directoryIcon));
					else{
						// Directories are always listed, while files pass only when no filter is
						// set or their extension is in the set: with {"mp4"} the file "a.MP4" is
						// dropped. The formatted size becomes the file entry's subtitle.
						if(extensions.size() == 0 || (extensions.size() > 0 && extensions.contains(getExtension(file.getName()))))
							items.add(new FileEntry(4, file.getName(), null, StringUtils.formatBytes(file.length()), fileIcon));
					}
				}
			}
		}
		
		if(currentDir != null)
			Collections.sort(items, itemComparator);
	}
	
	/**
	 * One listed row: label, the title, is set only for start entries, and detail, the subtitle,
	 * only for files.
	 */
	public class FileEntry {
		private String name;
		private String label;
		private Integer icon;
		private String detail;
		private Integer type;
		
		public FileEntry(int type, String name, String label, String detail, Integer icon){
			this.type = type;
			this.name = name;
			this.label = label;
			this.detail = detail;
			this.icon = icon;
		}

		public String getName() {
			return name;
		}

		public Integer getIconRes() {
			return icon;
		}

		public String getSubtitle() {
			return detail;
		}

		public String getTitle() {
			return label;
		}

		public Integer getType() {
			return type;
		}
		
		public boolean isFile(){
			return type == 4;
		}
	}
	
	/**
	 * Splits on '|' and adds each piece to the existing set without clearing it: "mp4| mkv" adds
	 * "mp4" and "mkv". Null or empty input changes nothing; an empty piece, as in "mp4||mkv", adds
	 * "", which matches names without a dot.
	 */
	public void setExtensionFilter(String value){
		if(TextUtils.isEmpty(value))
			return;
		
		String[] tmp = value.split("\\|");
		if(tmp != null){
			for(String one : tmp){
				addExtension(one);
			}
		}
	}
	
	public File getCurrentPath(){
		return currentDir;
	}
	
	/**
	 * A file opens its parent directory and a nonexistent path is ignored; the listener is not
	 * notified either way.
	 */
	public void setRootPath(String path){
		File tmp = new File(path);
		if(tmp.exists()){
			if(tmp.isFile())
				currentDir = tmp.getParentFile();
			else
				currentDir = tmp;
				
			reload();
		}
	}
	
	public int getEntryCount(){
		return items.size();
	}
	
	public ArrayList<FileEntry> getEntries(){
		return items;
	}

	public interface FileBrowserListener {
		public void onFileSelected(File currentDir, FileBrowser.FileEntry selectedItem);
		public void onDirectoryChanged(File currentDir, FileBrowser.FileEntry selectedItem);		
	}

	/**
	 * Replaces all state, including the listener and the start list, so calling it again after
	 * setup discards them.
	 */
	public void init(){
		items = new ArrayList<FileEntry>();
		initialDirs = new ArrayList<FileEntry>();
		
		extensions = new HashSet<String>();
		
		currentDir = null;
		listener = null;
		
		directoryIcon = R.drawable.ic_filebrowser_directory;
		rootIcon = R.drawable.ic_filebrowser_root;
		parentIcon = R.drawable.ic_filebrowser_parent;
		primaryStorageIcon = R.drawable.ic_filebrowser_sdcard;
		usbStorageIcon = R.drawable.ic_filebrowser_usb;
		fileIcon = null;
	}
	
	/**
	 * Rebuilds only the start list, falling back to addStorageDirs when no storage directories are
	 * found. currentDir and items are left as they are, so the new list shows only after a reload
	 * while at the start list.
	 */
	public void reset(){
		initialDirs.clear();
		
		ArrayList<String> dirs = ChannelControlListener.getStorageDirs(context);
		
		if(dirs.size() > 0){
			for(String dir : dirs){
				addItem(dir, getDisplayName(dir), null, getStorageIcon(dir));
			}
		}else{
			addStorageDirs();
		}
		
		Log.w("setDefaultInitialDirs", dirs.toString());
	}

}
