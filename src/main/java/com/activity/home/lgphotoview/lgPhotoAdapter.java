/*
 * Serves a ViewPager that pages through local photo and video files held as a list of path
 * strings. instantiateItem inflates one page per path, shows an image with Picasso and shows a
 * play button that opens ActPlayer for video paths. Paths under "Thumbnail/Thumbnail_" are swapped
 * for the original file when it exists, both when a page is built and when getItemPosition runs
 * after notifyDataSetChanged. That second step depends on the tags set in instantiateItem: the
 * page view's tag is its PhotoView, and the PhotoView's tag is the displayed path. Changes to the
 * list synchronize on the list itself.
 */
package com.activity.home.lgphotoview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.almeDor.lxBtn;
import com.mjx.mdrone.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.FileUtils;
import unnamed.ViewUtils;

public class lgPhotoAdapter extends PagerAdapter {
    public static final String TAG = "lgPhotoAdapter";
    /**
     * Page paths in display order, also used as the lock object; addItem skips duplicates, but the
     * constructors and setItems copy lists as given.
     */
    public final List<String> items = new ArrayList<>();
    public Context context;

    public LayoutInflater inflater;

    /**
     * Stored by setItems but not read anywhere in this adapter.
     */
    public String currentDir = null;
    public float touchDownX = 0, touchDownY = 0;

    /*
       视频预览图的后缀:
           视频格式: *.avi 对应预览图 *.avi.pic
    */
    public static String picSuffix = ".pic";

    public lgPhotoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * The given list is copied into items; a null list would make addAll throw.
     */
    public lgPhotoAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        synchronized (items) {
            this.items.clear();
            this.items.addAll(list);
        }
    }

    public interface OnItemClickListener {
        public abstract void onItemClick(String path);
    }

    /**
     * Called with the PhotoView's tag, the path currently shown on the page.
     */
    public OnItemClickListener itemClickListener = null;

    /**
     * Returns null rather than throwing for an index outside the list.
     */
    public String getItem(int position) {
        synchronized (items) {
            if (position < 0 || position >= items.size()) return null;
            return items.get(position);
        }
    }

    /**
     * containsItem runs inside this lock because it does not take the lock itself.
     */
    public void addItem(String item) {
        if (TextUtils.isEmpty(item)) return;
        synchronized (items) {
            if (containsItem(item) == false) this.items.add(item);
        }
    }

    public boolean containsItem(String str) {
        // Empty input counts as already present, so addItem can never store an empty path.
        if (TextUtils.isEmpty(str)) return true;
        for (String item : items) {
            if (item != null && item.equals(str)) return true;
        }
        return false;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Deletes the file through FileUtils before dropping the first equal path from the list;
     * notifyDataSetChanged is not called here, so the pager does not redraw until the caller
     * triggers it.
     */
    public void removeItem(int position) {
        synchronized (items) {
            if (position >= 0 && position < items.size()) {
                String path = items.get(position);
                if (path == null) return;

                FileUtils.delete(this.context, path);
                items.remove(path);
            }
        }
    }

    /**
     * Returns -1 for an empty argument and -2 when nothing matches; for example, with items [a,
     * b], "b" returns 1.
     */
    public int indexOfItem(String filePath) {
        if (TextUtils.isEmpty(filePath) == true) return -1;

        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                String str = items.get(i);
                if (str != null && str.equals(filePath)) return i;
            }
        }

        return (-2);
    }

    /*
        查找两个路径中任意一个所在的下标，都为空返回-1，未找到返回-2
    */
    public int indexOfEitherItem(String filePath, String otherFilePath) {
        // A null or empty argument matches no stored path, so the search then looks only for the
        // other one.
        if (TextUtils.isEmpty(filePath) == true && TextUtils.isEmpty(otherFilePath) == true) return -1;

        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                String str = items.get(i);
                if (str != null && (str.equals(filePath) || str.equals(otherFilePath))) return i;
            }
        }

        return (-2);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * 指定数据刷新
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // The object is the root view returned by instantiateItem, whose tag is its PhotoView.
        View view = (View) object;
        Object tag = view.getTag();
        if (tag instanceof PhotoView) {//判断是否是想要刷新的缩略图
            Object localTag = ((PhotoView) tag).getTag();
            if (localTag instanceof String) {//再次确认是否是字符串
                String s = (String) localTag;
                //判断是否是照片，是否包含相应的缩略图dir/Thumbnail/Thumbnail_
                if (ViewUtils.hasExtension(s, "jpg", "png", "jpeg") && s.contains("Thumbnail/Thumbnail_")) {
                    //原图路径，原图存在时替换为原图
                    String localPath = s.replace("Thumbnail/Thumbnail_", "");
                    if (FileUtils.exists(localPath)) {
                        int index = items.indexOf(s);
                        if (index >= 0) {
                            items.set(index, localPath);
                            view.setTag(localPath);
                            return POSITION_NONE;//刷新缩略图
                        }


                    }
                } else if (s.endsWith(".avi" + picSuffix)) {
                    // Video preview pages are always rebuilt so instantiateItem can check again
                    // whether the real video is present.
                    return POSITION_NONE;
                }


            }
        }

        // Any other page keeps its view.
        return POSITION_UNCHANGED;
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Replaces the whole list, with null or empty input leaving it empty, then asks the pager to
     * redraw.
     */
    public void setItems(List<String> items, String currentDir) {
        this.currentDir = currentDir;
        synchronized (this.items) {
            this.items.clear();

            if (items != null && items.size() > 0) {
                this.items.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the view is added to the container at the end of this method.
        View rootView = inflater.inflate(R.layout.lg_photo_adapter, null);
        PhotoView photoView = rootView.findViewById(R.id.PhotoViewImgView);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        View view = rootView;
        view.setTag(photoView);

        // The index is not checked; the pager only asks for positions below getCount.
        String localPath = items.get(position);
        if (localPath == null) return view;

        int size = items.size();
        //保存本地地址
        String localRealPath;
        if (ViewUtils.hasExtension(localPath, "avi")) {
            try {
                //视频使用 Thumbnail 文件夹中的预览图显示，保留视频原路径
                //创建本地文件对象
                File file = new File(localPath);
                //文件名
                String name = file.getName();
                long length = file.length();
                // For example, "/d/v.avi" with name "v.avi" gives dirPath "/d/" and the preview
                // "/d/Thumbnail/Thumbnail_v.avi.pic", while localRealPath keeps the video path for
                // the play button.
                String dirPath = localPath.substring(0, localPath.length() - name.length());
                localRealPath = localPath;
                localPath = dirPath + "Thumbnail/Thumbnail_" + name + picSuffix;

            } catch (Exception e) {
                localRealPath = localPath;
            }
        } else if (localPath.endsWith(".avi" + picSuffix)) {//视频预览图，U*T.avi.pic
            // The reverse of the avi branch: "/d/Thumbnail/Thumbnail_v.avi.pic" maps to
            // "/d/v.avi". When that file exists, the list entry is switched to the video;
            // otherwise the preview path is kept and the button stays disabled.
            localRealPath = localPath.replace("Thumbnail/Thumbnail_", "").replace(".avi.pic", ".avi");
            if (FileUtils.exists(localRealPath)) {
                items.set(position, localRealPath);
            } else {
                localRealPath = localPath;
            }
        } else if (ViewUtils.hasExtension(localPath, "jpg", "png", "jpeg")) {
            //缩略图对应的原图存在时，改用原图显示
            if (localPath.contains("Thumbnail/Thumbnail_")) {
                String originalPath = localPath.replace("Thumbnail/Thumbnail_", "");
                if (FileUtils.exists(originalPath)) {
                    items.set(position, originalPath);
                    // The page shows the original, but localRealPath keeps the thumbnail path.
                    localRealPath = localPath;
                    localPath = originalPath;
                } else {
                    localRealPath = localPath;
                }
            } else {
                localRealPath = localPath;
            }
        } else localRealPath = localPath;
        //保存本地地址
        photoView.setTag(localPath);

        if (!TextUtils.isEmpty(localPath)) {
            String realPath;
            // Video paths get the preview suffix added, so Picasso loads the image file next to
            // the video rather than the video itself.
            if (ViewUtils.hasExtension(localPath, "mov", "mp4", "avi")) {
                realPath = localPath + picSuffix;
            } else realPath = localPath;
            Picasso.with(this.context).load(new File(realPath)).into(photoView);
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.toString(v.getTag());

                // The field is read once into a local, so a listener cleared between the check and
                // the call cannot cause a null call.
                OnItemClickListener listener = itemClickListener;
                if (listener != null) listener.onItemClick(v.getTag() != null ? v.getTag().toString() : null);
            }
        });

        // A preview whose video is missing still shows the button, but at half opacity, and
        // setClickable below leaves it inactive.
        boolean isPicAvi = localRealPath.endsWith(".avi" + picSuffix);
        boolean isAvi = ViewUtils.hasExtension(localRealPath, "mov", "mp4", "avi");

        lxBtn videoBtn = rootView.findViewById(R.id.PhotoViewVideoBtn);
        videoBtn.setSelWithBackgrounds(false, R.mipmap.file_playbtn_def, R.mipmap.file_playbtn_sel);
        videoBtn.setVisibility((isAvi || isPicAvi) ? View.VISIBLE : View.GONE);
        videoBtn.setAlpha(isPicAvi ? 0.5f : 1.0f);
        videoBtn.setTag(localRealPath);
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof String) {
                    String localPath = (String) tag;
                    File file = new File(localPath);
                    String title = file.getName();
                    // The player gets the video path and file name; the date extra is always
                    // empty.
                    Intent intent = new Intent(context, ActPlayer.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("PlayPathKey", localPath);
                    intent.putExtra("PlayTitleKey", title);
                    intent.putExtra("PlayDateTimeKey", "");
                    context.startActivity(intent);
                }
            }
        });

        // Only real video paths (mov, mp4, avi) make the button clickable.
        videoBtn.setClickable(isAvi);

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return (view == object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof String) return;
        Objects.toString(object);
    }

    public static Context getAdapterContext(lgPhotoAdapter adapter) {
        return adapter.context;
    }
}
