/*
 * Shows image files in a grid grouped by header. Each batch of found files is turned into
 * ClassifiedPhoto items and appended to photos. The whole list is then sorted by id so photos with
 * the same id sit next to each other before the adapter refreshes. Scrolling switches the
 * adapter's bitmap-loading flag off, and reaching the idle state switches it back on.
 */
package cn.fentelin.udrive.activity.category;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.fentelin.udrive.R;
import cn.fentelin.udrive.adapter.AdapterCategoryPhoto;
import cn.fentelin.udrive.dialog.DialogFileDetail;
import cn.fentelin.udrive.model.ClassifiedPhoto;
import cn.fentelin.udrive.util.FileUtil;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.file.AbsFileFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityCategoryPhotos extends ActivityCategoryBase {
	GridView gv_photos;
	AdapterCategoryPhoto adapterCategoryPhoto;

	/**
	 * Shared with adapterCategoryPhoto; its order decides both the grid order and the header
	 * grouping.
	 */
	List<ClassifiedPhoto> photos = new ArrayList<>();

	@Override
	AbsFileFilter getFileFilter() {
		return fileFilter;
	}

	@Override
	void onFoundFiles(List<AbsFile> foundFiles) {
		photos.addAll(ClassifiedPhoto.generate(foundFiles));
		// The whole list is sorted again after every batch, because a new batch can hold ids that
		// belong among earlier items.
		Collections.sort(photos, comparator);
		adapterCategoryPhoto.notifyDataSetChanged();
	}

	@Override
	void onSearchEnd(List<AbsFile> allFiles) {//对UI进行刷新处理
		// Handles the end-of-search batch the same way as a normal batch.
		photos.addAll(ClassifiedPhoto.generate(allFiles));
		Collections.sort(photos, comparator);
		adapterCategoryPhoto.notifyDataSetChanged();
	}

	/**
	 * One filter instance is reused for every traversal; it accepts names FileUtil treats as
	 * images.
	 */
	final AbsFileFilter fileFilter = new AbsFileFilter() {
		@Override
		public boolean accept(AbsFile pathname) {
			return FileUtil.checkImageName(pathname.getFileName());
		}
	};

	final Comparator<ClassifiedPhoto> comparator = new Comparator<ClassifiedPhoto>() {
		@Override
		public int compare(ClassifiedPhoto lhs, ClassifiedPhoto rhs) {
			// Orders by ascending id; for example, ids 5 and 3 give 2, so the photo with id 3
			// comes first.
			return lhs.getId() - rhs.getId();
		}
	};

	@Override
	void initView() {
		gv_photos = (GridView) findViewById(R.id.gv_photos);
		adapterCategoryPhoto = new AdapterCategoryPhoto(this, photos);
		gv_photos.setAdapter(adapterCategoryPhoto);
		gv_photos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
			                               int position, long id) {
				//弹出框：显示详情
				new DialogFileDetail(ActivityCategoryPhotos.this, photos.get(position).getAbsFile()).show();
				return false;
			}
		});


		//当路径项正在滚动的时候，设置缩略图不予加载
		gv_photos.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state turns loading back on; any kind of scrolling turns it off.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					adapterCategoryPhoto.setShouldLoadBitmapAsync(true);
				} else {
					adapterCategoryPhoto.setShouldLoadBitmapAsync(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	int getContentViewResId() {
		return R.layout.fragment_category_photos;
	}

	@Override
	int getTitleResId() {
		return R.string.classify_photos;
	}

}
