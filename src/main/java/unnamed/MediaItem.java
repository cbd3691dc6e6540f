/*
 * Models one media file, either already on the device or held remotely, and tracks download state
 * for its original (originalState) and its preview (picState). Videos get a separate preview file
 * next to the original, named with a ".pic" suffix; for other files the preview path equals the
 * original path. Transfer events arrive through onStat, which updates progress and states and sets
 * refCount to 1. A consumer polls isDirty and calls consumeUpdate to count that back down.
 * consumeUpdate also drops Fresco's cached image once a completed transfer has set cached.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MediaItem implements Comparable<MediaItem>, SdkManager.StatListener {
	public static final String TAG = "lxFileItem";

	/**
	 * Set by onStat when a transfer stops at full progress. evictImageCache only works while this
	 * is true, and clears it.
	 */
	public boolean cached = false;
	public Object tag = null;
	public String fileName;
	public long fileSize = 0;

	public String filePath = null;
	public String playPath = null;
	public int mediaType = -1; //-1:未定义,0:图片,1:视频
	public String sizeText = "";
	public boolean selected = false;
	public boolean local = false;
	public int lastStatus = -1;
	/**
	 * Pending-refresh counter. State changes set it to 1 and consumeUpdate decrements it, so
	 * isDirty stays true until one consume follows the last change.
	 */
	public int refCount = 0;
	/**
	 * Fraction from 0 to 1, shown multiplied by 100.
	 */
	public float progress = 0;
	/**
	 * While true, onStat ignores connection, data and stop events.
	 */
	public boolean finished = false;
	public int originalState = -1; // -1:无  0:未下载  1:下载中  2:已下载
	public int picState = 0; // -1:无 0:未下载 1:下载中 2:已下载
	public int extraFlag = 0;
	/**
	 * Wall-clock milliseconds of the last onStat call; resetState and cancelTransfer set it to 0.
	 */
	public long lastUpdate = 0;

	/**
	 * 必须传递 fileName  fileSize
	 */
	public MediaItem(String name, long size, String path, Object tag, List<String> names) {
		// Remote item. When names is non-null, it is a listing of the directory and is checked
		// instead of the disk; when it is null, each path is checked with FileUtils.exists.
		this.tag = tag;
		this.fileName = name;
		this.fileSize = size;
		this.sizeText = FileUtils.formatFileSize(this.fileSize);
		// mediaType has to be known before the paths are built, because it decides the ".pic"
		// suffix.
		this.mediaType = detectMediaType();

		// For example, "/a/b" and "x.mp4" give filePath "/a/b/x.mp4" and playPath
		// "/a/b/x.mp4.pic".
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		FileUtils.makeDirs(path);
		filePath = path + this.fileName;
		String previewPath = filePath;
		if (mediaType == 1) {
			previewPath += ".pic";
		}
		playPath = previewPath;
		// An image has no separate preview. Videos and unknown types keep picState 0 and
		// originalState -1.
		if (mediaType == 0) {
			picState = -1;
			originalState = 0;
		}
		if (null == names) {
			// If the original is present it overrides the preview check and marks both as
			// downloaded. For images both checks test the same path.
			if (FileUtils.exists(playPath)) {
				picState = 2;
			}
			if (FileUtils.exists(filePath)) {
				picState = 2;
				originalState = 2;
				progress = 1;
			}
		} else {
			// names holds bare file names, so the video preview is looked up by its suffixed name.
			if (names.contains(fileName + ".pic")) {
				picState = 2;
			}
			if (names.contains(fileName)) {
				picState = 2;
				originalState = 2;
				progress = 1;
			}
		}
		local = false;
	}

	/**
	 * 本地文件
	 */
	public MediaItem(String name, String path) {
		// Local item: every state is fixed to downloaded, and the size is read from the file on
		// disk.
		this.fileName = name;
		this.mediaType = detectMediaType();
		this.filePath = AppUtils.joinPath(path, fileName);
		String previewPath = filePath;
		if (mediaType == 1) {
			previewPath += ".pic";
		}
		playPath = previewPath;

		picState = -1;
		originalState = 2;
		progress = 1;
		local = true;
		this.fileSize = FileUtils.getFileSize(this.filePath);
		this.sizeText = FileUtils.formatFileSize(this.fileSize);
	}

	/**
	 * 原始文件未下载或下载中
	 */
	public boolean isOriginalPending() {
		return originalState == 0 || originalState == 1;
	}

	/**
	 * 远程文件且原始文件未下载或下载中
	 */
	public boolean isRemotePending() {
		return (!local && isOriginalPending());
	}

	/**
	 * 原始图片未下载过
	 */
	public boolean needsOriginalDownload() {
		// A file already on disk counts as downloaded even if originalState has not caught up.
		return !FileUtils.exists(this.filePath) && originalState != 2;
	}

	/**
	 * Local items are viewable only if they are videos. Remote videos are always viewable. Remote
	 * images are viewable only while originalState is 0 or 1.
	 */
	public boolean isViewable() {
		final boolean isVideo = isVideo();
		if (local) {
			return isVideo;
		}
		if (!isVideo) {
			if (originalState != 0 && originalState != 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param removeDl 去除下载中
	 * @return 是否已存在 (即可直接选中)
	 */
	public boolean isSelectable(boolean removeDl) {
		// Images fail unless their original is downloaded, so removeDl only changes the result for
		// other types whose original is mid-download.
		if (mediaType == 1) {
			if (picState == 0 || picState == 1) {
				return false;
			}
		}
		if (mediaType == 0 && originalState != 2) {
			return false;
		}
		if (removeDl && originalState == 1) {
			return false;
		}
		return true;
	}

	/**
	 * 按扩展名判断是否为视频
	 */
	public boolean isVideo() {
		return FileUtils.hasExtension(fileName, "mov", "mp4","avi","3gp");
	}

	/**
	 * 释放当前可能存在的图片缓存 以更新试图
	 */
	public void evictImageCache() {
		if (!cached) {
			return;
		}
		cached = false;
		Uri uri = Uri.parse("file://" + getPlayPath());
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		imagePipeline.evictFromMemoryCache(uri);
		imagePipeline.evictFromDiskCache(uri);
		imagePipeline.evictFromCache(uri);
		Objects.toString(uri);
	}

	public void resetState() {
		if (local) {
			return;
		}

		// Image: originalState 0, picState -1. Video or unknown type: originalState -1, picState
		// 0. This matches the remote constructor's defaults.
		originalState = getImageFlag() == 1 ? 0 : -1;
		picState = getImageFlag() == 1 ? -1 : 0;

		progress = 0;
		finished = false;
		lastUpdate = 0;
		refCount = 1;
	}

	public void cancelTransfer(boolean reset) {
		if (local) {
			return;
		}
		boolean needRefresh = false;

		// An interrupted original drops to -1. An interrupted preview goes back to 0 only when
		// reset is true, which lets needsPreview request it again.
		if (originalState == 1) {
			originalState = -1;
			needRefresh = true;
		}
		if (picState == 1) {
			picState = reset ? 0 : -1;
			needRefresh = true;
		}

		if (progress > 0) {
			progress = 0;
			needRefresh = true;
		}

		finished = false;
		lastUpdate = 0;
		if (needRefresh) {
			refCount = 1;
		}
	}


	public void markDirty() {
		refCount = 1;
	}

	public void openFile(Context c) {
		AppUtils.openFile(c, filePath);
	}

	@Override
	public void onStat(String name, int fileType, MjxController.State statType, float progress, int size) {
		lastUpdate = System.currentTimeMillis();

		switch (statType) {
			case Error:
				// Errors cancel without reset, so an interrupted preview ends at -1.
				cancelTransfer(false);
				break;
			case Cnted:
			case Cnting:
			case Data: {
				//原图
				if(finished){
					break;
				}
				// fileType 0 and 2 are original-file transfers. 4 and 8 update the preview.
				if (fileType == 0 || fileType == 2) {
					this.progress = progress;
				}
				break;
			}
			case Stop: {
				if (finished) {
					break;
				}
				// A tolerance absorbs float error near 1. For example, 0.999999 gives 2, and 0.5
				// gives -1.
				final int finishing_state = (Math.abs(progress - 1)) < 0.00001 ? 2 : -1;
				if (fileType == 0 || fileType == 2) {
					//原图
					originalState = finishing_state;
					this.progress = progress;
				} else if (fileType == 4 || fileType == 8) {
					picState = finishing_state;
				}

				// Every Stop overwrites fileSize with size, whatever the fileType.
				this.fileSize = size;

				if (finishing_state == 2) {
					cached = true;
					isVideo();
				}
				break;
			}
			default:
				break;
		}

		// This uses the same lock as the decrement in consumeUpdate.
		synchronized (this) {
			refCount = 1;
		}
	}

	/**
	 * A remote preview on disk gives picState 2, and a remote original on disk marks everything
	 * downloaded. States are never lowered here.
	 */
	public void refreshState() {
		if (local) {
			picState = 2;
		} else {
			picState = FileUtils.exists(playPath) ? 2 : picState;
		}
		if (local) {
			originalState = 2;
			picState = 2;
			progress = 1;
		} else if (FileUtils.exists(filePath)) {
			originalState = 2;
			picState = 2;
			progress = 1;
		}
	}

	/**
	 * With origin false, a downloaded preview alone is enough.
	 */
	public boolean isDownloaded(boolean origin) {
		if (local) {
			return true;
		}
		if (origin) {
			return originalState == 2;
		}
		return originalState == 2 || picState == 2;
	}

	public boolean isDirty() {
		return this.refCount > 0;
	}

	public boolean needsOriginal() {
		// Only states 0 and 1 qualify. State 1 asks again only when the file is missing from disk.
		boolean need = (originalState != -1 && originalState != 2 && !local);
		if (!need) {
			return false;
		}
		return originalState == 0 || !FileUtils.exists(filePath);
	}

	public boolean needsPreview() {
		// This mirrors needsOriginal, but for the preview state and playPath.
		boolean need = (picState != -1 && picState != 2 && !local);
		if (!need) {
			return false;
		}
		return picState == 0 || !FileUtils.exists(playPath);
	}

	/**
	 * The cache eviction runs on every call, even when refCount is already 0.
	 */
	public void consumeUpdate() {
		synchronized (this) {
			if (refCount > 0) {
				refCount--;
				LogUtil.debug(TAG, "更新 :%s  %.3f   %d", fileName, progress, refCount);
			}
		}
		evictImageCache();
	}

	/**
	 * 按文件名倒序
	 */
	@Override
	public int compareTo(@NonNull MediaItem another) {
		// another's name is compared against this one, which gives descending order. An empty name
		// compares equal to everything.
		if (TextUtils.isEmpty(fileName)) {
			return 0;
		}
		return another.fileName.compareTo(fileName);
	}

	public void deleteFiles(@NonNull Context c) {
		// resetState comes first, so the item is marked dirty and returns to its not-downloaded
		// states.
		resetState();
		FileUtils.deleteMedia(c, filePath);
		if (isVideo()) {
			FileUtils.deleteFile(filePath + ".pic");
		}
	}

	public boolean matchesPath(String filePath) {
		// A null argument never matches. The preview path matches as well as the original.
		return filePath != null && (filePath.equals(this.filePath) || filePath.equals(this.playPath));
	}

	public int getStateColor() {
		if (local) {
			return 0xFFFFFFFF;
		}
		// The colour follows originalState. Any value outside -1 to 2 gets the last colour.
		switch (originalState) {
			case -1:
				return 0xFF999999;
			case 0:
				return 0xFF6666FF;
			case 1:
				return 0xFF66FF66;
			case 2:
				return 0xFFFFFFFF;
		}
		return 0xFFFF6666;
	}

	/**
	 * The original is preferred over the preview; the result is null when neither file exists.
	 */
	public String getDisplayPath() {
		if (local) {
			return filePath;
		}
		if (FileUtils.exists(filePath)) {
			return filePath;
		}
		if (FileUtils.exists(playPath)) {
			return playPath;
		}
		return null;
	}

	public String getOriginalPath() {
		if (local) {
			return filePath;
		}
		if (FileUtils.exists(filePath)) {
			return filePath;
		}
		return null;
	}

	/**
	 * The extensions decide the type: 0 for image, 1 for video, -1 for anything else.
	 */
	public int detectMediaType() {
		if (FileUtils.hasExtension(fileName, "jpg", "jpeg", "png")) {
			return 0;
		}
		if (FileUtils.hasExtension(fileName, "mov", "avi", "mp4")) {
			return 1;
		}
		return -1;
	}

	public String getTimeText() {
		if (TextUtils.isEmpty(fileName)) {
			return fileName;
		}
		int pos = fileName.lastIndexOf(".");
		if (pos < 0 || pos >= fileName.length()) {
			return fileName;
		}
		// Only names whose last dot is at index 17 are reformatted. For example,
		// "AAAAAAAA123456XYZ.jpg" gives "12:34:56".
		if (pos == 17) {
			final String hh = fileName.substring(8, 10);
			final String mm = fileName.substring(10, 12);
			final String ss = fileName.substring(12, 14);
			return String.format(Locale.ENGLISH, "%s:%s:%s", hh, mm, ss);
		}
		return fileName;
	}

	public String getShortName() {
		if (TextUtils.isEmpty(fileName)) {
			return fileName;
		}
		int pos = fileName.lastIndexOf(".");
		if (pos < 0 || pos >= fileName.length()) {
			return fileName;
		}
		if (pos == 17) {
			// For the same layout this returns characters 8 to 16. For example,
			// "AAAAAAAA123456XYZ.jpg" gives "123456XYZ".
			return fileName.substring(8, 17);
		}
		return fileName;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "fName:%-15s  fSize:%-10d  isLc:%d  dl:[%3.0f%%] %-3d %-3d   IsExists:%d  fPath:%s      ", fileName, fileSize, local ? 1 : 0, 100 * progress, originalState, picState, FileUtils.exists(filePath) ? 1 : 0, filePath);
	}

	public String getProgressText() {
		if (local) {
			return "";
		}
		// For example, progress 0.5 gives " 50%". Local items show nothing.
		return String.format(Locale.ENGLISH, "%3.0f%%", 100 * progress);
	}

	public String getPlayPath() {
		return playPath;
	}

	public boolean isDownloading() {
		return originalState == 1 || picState == 1;
	}

	public int getImageFlag() {
		// Returns 1 for an image, 0 for a video and -1 for an unknown type; getVideoFlag swaps the
		// first two.
		if (mediaType == -1) {
			return -1;
		}
		return mediaType == 0 ? 1 : 0;
	}

	public int getVideoFlag() {
		if (mediaType == -1) {
			return -1;
		}
		return mediaType == 1 ? 1 : 0;
	}

	public boolean isOriginalDownloaded() {
		return originalState == 2;
	}
}
