/*
 * Lists archived photos from Image.getAllImages, takes new photos with the camera and hands a
 * chosen or new photo to Upload through the SEARCH message on handler. A long press starts
 * multi-select mode. In that mode map, listRecordPath and selectedCount track the choice, while
 * ImageAdapter keeps its own table of highlighted rows. Deleting, quitting and the history-full
 * prompt all go through ConfirmDialog results handled in onActivityResult. Android calls that
 * before onResume, so the list reloaded in onResume already shows a deletion, and the saved scroll
 * position is restored then.
 */
package com.galrebex.ctmusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.app.GalrebexActivity;
import com.galrebex.common.Common;
import com.galrebex.common.DialogCommon;
import com.galrebex.config.Configure;
import com.galrebex.config.Image;
import com.galrebex.dialog.ConfirmDialog;
import com.galrebex.dialog.MessagesDialog;
import com.galrebex.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 归档查询
 *
 */
public final class History extends GalrebexActivity implements
		OnScrollListener, OnItemClickListener {
	public static final String TAG = "History";
	private ListView list;
	private List<HashMap<String,String>> images;
	/**
	 * SNAP_REQUEST and ALLDELETE are request codes checked in onActivityResult. SEARCH,
	 * QUIT_HUIPAI and CREATE_IMAGE_DIR are message codes sent to handler.
	 */
	private final int SNAP_REQUEST = 100;
	private final int SEARCH = 2;
	private final int QUIT_HUIPAI = 10;
	private static final int ALLDELETE = 10003;
	private final int CREATE_IMAGE_DIR = 31;
	private ImageAdapter adapter;
	private Button snap;
	private ImageView history_setting_btn;
	private String imgPath;
	/**
	 * positionid and top hold the first visible row and its pixel offset. onScrollStateChanged
	 * writes them and onResume passes them to setSelectionFromTop.
	 */
	private int positionid;
	private int top;
	private ImageButton btn_recyle;
	/**
	 * True while multi-select is active. It changes what item clicks, key presses, the options
	 * menu and onResume do.
	 */
	private boolean editState=false;
	/**
	 * Selection state per list position. listRecordPath holds the selected paths and selectedCount
	 * counts them; all three are changed together.
	 */
	private Map<Integer, Boolean> map;
	private TextView text_select_history;
	private ImageButton select_image;
	private TextView select_match ;
	private ImageView nohistory_logo;
	private ImageView history_footer;
	private ImageView partingline;
	/**
	 * A new list is made each time multi-select starts, so this is null until the first long
	 * press. Paths are removed by value, so a duplicated path is dropped one copy at a time.
	 */
	private List<String> listRecordPath;
	private int selectedCount =0;
	SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		list = (ListView) findViewById(R.id.list);
		map = new HashMap<Integer, Boolean>();
		select_image = (ImageButton) findViewById(R.id.select_image);
		partingline=(ImageView) findViewById(R.id.parting_line);
		btn_recyle = (ImageButton)findViewById(R.id.btn_recyle);
		history_footer = (ImageView) findViewById(R.id.history_footer);
		text_select_history=(TextView) findViewById(R.id.text_select_history);
		select_match = (TextView) findViewById(R.id.select_match);
		snap = (Button) findViewById(R.id.snap);
		nohistory_logo = (ImageView) findViewById(R.id.nohistory_logo);
		history_setting_btn = (ImageView) findViewById(R.id.history_setting_btn);
		if (snap != null) {
			snap.setOnClickListener(snapClickListener);
		}
		// A missing camera_error entry is given "0" so later reads find a value.
		String camera_error = Configure.get("camera_error");
		if(null==camera_error){
			Configure.insert("camera_error", "0");
		}
		history_setting_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(History.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		//删除归档
		btn_recyle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode is left and every highlight cleared before the dialog opens. The
				// chosen paths stay in listRecordPath for the HISTORY_DELETE_CONFIRM result, and
				// because editState is now false, onResume reloads the list when the dialog
				// returns.
				unEditStasteShow();
				for (int i = 0; i < images.size(); i++) {
					adapter.setItemBackground(i, false);
				}
				adapter.notifyDataSetChanged();
				String deleteMsg=History.this.getResources().getString(R.string.history_delete_msg);
				// The number shown in select_match goes into the history_delete_msg format, so the
				// prompt states how many records are about to go.
				deleteMsg=String.format(deleteMsg, select_match.getText().toString());
				Intent intent=ConfirmDialog.createIntent(History.this, deleteMsg, DialogCommon.DELETERECORD);
				startActivityForResult(intent, DialogCommon.HISTORY_DELETE_CONFIRM);
			}	
		});
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// SimpleAdapter reports a row's position as its id, so this is the item at
				// position.
				HashMap<String, String> item =images.get((int)id);
				if(!editState){
					// Entering multi-select marks every position unselected and swaps the header
					// for the selection controls. The long-pressed row then becomes the only
					// selection, with a count of 1.
					listRecordPath=new ArrayList<String>();
					for(int i=0;i<images.size();i++){
						map.put(i, false);
					}
					history_setting_btn.setVisibility(View.GONE);
					select_image.setVisibility(View.VISIBLE);
					select_match.setVisibility(View.VISIBLE);
					snap.setVisibility(View.GONE);
					history_footer.setVisibility(View.GONE);
					partingline.setVisibility(View.VISIBLE);
					btn_recyle.setVisibility(View.VISIBLE);
					text_select_history.setText(History.this.getResources()
							.getString(R.string.select_history_edit));
					editState=true;
					selectedCount=1;
					listRecordPath.add(item.get("path"));
					map.put(position,true);
					adapter.setItemBackground(position, true);
					adapter.notifyDataSetChanged();
				}else{
//					判断当前位置是否被选中
					if(map.get(position)){
						adapter.setItemBackground(position, false);
						listRecordPath.remove(item.get("path"));
						map.put(position, false);
						selectedCount--;
					}else{
						listRecordPath.add(item.get("path"));
						selectedCount++;
						map.put(position, true);
						adapter.setItemBackground(position, true);
					}
					adapter.notifyDataSetChanged();
					// Deselecting the last row ends multi-select. No highlight is left at that
					// point, because only selected rows are highlighted.
					if (selectedCount==0) {
						unEditStasteShow();
					}
					
				}
				// This runs in both branches, so the counter is set to 0 after an exit too,
				// although unEditStasteShow has already hidden it.
				select_match.setText(String.valueOf(selectedCount));
				return true;
			}
		});
		select_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels the selection without deleting anything. map and listRecordPath keep
				// their values until the next long press rebuilds them.
				unEditStasteShow();
				for (int i = 0; i < images.size(); i++) {
					adapter.setItemBackground(i, false);
				}
				adapter.notifyDataSetChanged();
		 	}	
		});
	}
	//刷新历史数据的方法
	@Override
	protected void onResume() {
		super.onResume();
		// The reload is skipped during multi-select so the positions stored in map keep matching
		// the rows on screen.
		if(!editState){
			images = Image.getAllImages();
			history_setting_btn.setVisibility(View.VISIBLE);
			if (images != null && 0 < images.size()) {
				nohistory_logo.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				// A new adapter starts with no row highlighted, which matches editState being
				// false.
				adapter = new ImageAdapter(images);
				list.setAdapter(adapter);
				list.setSelectionFromTop(positionid, top);
			} else {
				list.setVisibility(View.GONE);
				nohistory_logo.setVisibility(View.VISIBLE);
				// With no history, tapping the empty-state logo starts the same camera flow as the
				// snap button.
				nohistory_logo.setOnClickListener(snapClickListener);
			}
		}
	}

	/**
	 * Restores the normal header and zeroes the count. It leaves map, listRecordPath and the
	 * adapter highlights as they are, so callers clear the highlights themselves.
	 */
	public void unEditStasteShow(){
		select_image.setVisibility(View.GONE);
		select_match.setVisibility(View.GONE);
		snap.setVisibility(View.VISIBLE);
		history_setting_btn.setVisibility(View.VISIBLE);
		history_footer.setVisibility(View.VISIBLE);
		btn_recyle.setVisibility(View.GONE);
		text_select_history.setText(History.this.getResources().getString(R.string.history_title));
		selectedCount=0;
		editState=false;
	}
	

	@Override
	public void finish() {
		// Fields are released before super.finish(). System.exit(0) then ends the whole process,
		// not only this activity.
		if(null!=images){
			images.clear();
			images=null;
		}
		if(null!=list){
			list.removeAllViewsInLayout();
			list=null;
		}
		adapter=null;
		handler=null;
		imgPath = null;
		super.finish();
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In multi-select any key, not only Back, leaves the mode and clears every highlight.
		// super.onKeyDown is not called on any path.
		if(editState){//判断是否再编辑状态下  方便多选操作
			unEditStasteShow();
			for (int i = 0; i < images.size(); i++) {
				adapter.setItemBackground(i, false);
			}
			adapter.notifyDataSetChanged(); 
			return false;
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back outside edit mode asks for confirmation; confirming (HISTORY_QUIT_HUIPAI /
			// DIALOG_LEFT_MESSAGE) calls finish.
			handler.sendEmptyMessage(this.QUIT_HUIPAI);
			return true;
		}
		return false;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// A result of 1 for request 1 saves the returned path as the image directory setting.
		if (requestCode == 1 && resultCode == 1) {			
			String path = data.getStringExtra("path");
			Configure.insertOrUpdate(Configure.IMG_DIR, path);
		}else if (requestCode == SNAP_REQUEST && resultCode == Common.CAMERA_ERROR) {
			showMessageDialog(R.string.camera_error, DialogCommon.WARN);
		}else if (SNAP_REQUEST == requestCode && resultCode == RESULT_OK) {
			// imgPath was set in snapClickListener just before the camera started, and the camera
			// wrote the photo to that file.
			if (null != imgPath) {
				// compressImage returns the list entry for the photo, or null if compression
				// fails. On null a toast is shown and nothing is added.
				HashMap<String, String> image = Common.compressImage(imgPath, 50, this);
				if(null!=image){
					File file = new File(imgPath);
					// Files over MAX_UPLOAD_IMAGE_SIZE (20 KB) are not added or uploaded.
					if(file.length()>Common.MAX_UPLOAD_IMAGE_SIZE){
						Toast toast = Toast.makeText(this,R.string.upload_img_size_exceed,
								Toast.LENGTH_SHORT);
						toast.show();
					}else{
						// The new entry goes to the front of images, a list the adapter shares.
						// SEARCH with an empty url then opens Upload for the new file.
						images.add(0, image);
						Message message = handler.obtainMessage(SEARCH);
						Bundle bundle = new Bundle();
						bundle.putString("url", "");
						bundle.putString("path", this.imgPath);
						message.setData(bundle);
						message.sendToTarget();
					}
				}else{
					Toast.makeText(this, R.string.zip_img_error, Toast.LENGTH_SHORT).show();
				}
			}
		}else if (requestCode == ALLDELETE && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			// images is reloaded when null so deleteAllHistory is given the stored records.
			if(null==images){
				images=Image.getAllImages();
			}
			Image.deleteAllHistory(images);
		}else if (requestCode == DialogCommon.HISTORY_DELETE_CONFIRM && resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			// Deletes the paths collected during multi-select. onResume then reloads the list.
			Image.deleteHistory(listRecordPath);
		}
		else if (requestCode ==DialogCommon.HISTORY_QUIT_HUIPAI 
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			this.finish();
		}else if (DialogCommon.HISTORYMAXTIP == requestCode 
				&& resultCode == DialogCommon.DIALOG_LEFT_MESSAGE) {
			// Request HISTORYMAXTIP is the "history full" prompt, and confirming it opens the
			// settings. No branch handles request HISTORYSETTING.
			Intent intent=new Intent();
			intent.setClass(this, HistorySetting.class);
			startActivityForResult(intent,DialogCommon.HISTORYSETTING);
		}
	}

	View.OnClickListener snapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// At or above the configured maximum, the camera is not started. For example, with a
			// maximum of 20 and 20 records, the history-full prompt is shown instead.
			if (images.size() >= Preferences.getHistorySettingMax(mPrefs)) {
				Intent intent = ConfirmDialog.createIntent(History.this,getString(R.string.images_exceed_tips),
						DialogCommon.WARN,R.string.seting_str,R.string.cancel);
				startActivityForResult(intent,DialogCommon.HISTORYMAXTIP);
			} else {
				String savePath = Configure.getImgDir();
				if(null==savePath || savePath.equals("")){
					handler.sendEmptyMessage(CREATE_IMAGE_DIR);
				}else{
					// savePath is joined without a separator, so it must end with one. For
					// example, a directory "/d/" and a clock of 12345 ms give "/d/12345.jpg".
					imgPath = savePath + System.currentTimeMillis()+".jpg";
					if(imgPath!=null){
						File file = new File(imgPath);
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera write the full picture to imgPath instead
						// of returning a small bitmap.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						startActivityForResult(intent,SNAP_REQUEST);						
					}
				}
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		HashMap<String, String> item =images.get((int)id);
		if(!editState){
			// Outside multi-select, a tap opens the record in Upload with its stored url and path,
			// but only when external storage is mounted. Otherwise a warning dialog opens.
			view.setBackgroundResource(R.drawable.history_list_pressed);
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				Intent intent = MessagesDialog.createIntent(this, R.string.history_no_storage,DialogCommon.WARN);
				startActivity(intent);
			} else {
				String path = item.get("path");
				String url = item.get("url");
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("path", path);
				message.setData(bundle);
				message.what =SEARCH;
				message.sendToTarget();
			}
		}else{
//			判断当前位置是否被选中
			if(map.get(position)){
				adapter.setItemBackground(position, false);
				listRecordPath.remove(item.get("path"));
				map.put(position, false);
				selectedCount--;
			}else{
				listRecordPath.add(item.get("path"));
				selectedCount++;
				map.put(position, true);
				adapter.setItemBackground(position, true);
			}
			adapter.notifyDataSetChanged();
			if (selectedCount==0) {
				unEditStasteShow();
			}
			select_match.setText(String.valueOf(selectedCount));
		}
	}
	
	/**
	 * SEARCH starts Upload with the bundle's url and path. QUIT_HUIPAI opens the quit
	 * confirmation, whose result comes back as HISTORY_QUIT_HUIPAI. CREATE_IMAGE_DIR reports that
	 * no image directory is set.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH:
				Intent intent = new Intent(History.this,Upload.class);				
				Bundle bundle = msg.getData();
				intent.putExtra("url", bundle.getString("url"));
				intent.putExtra("path", bundle.getString("path"));
				History.this.startActivity(intent);
				break;
			case QUIT_HUIPAI:
				Intent quit_huipai_intent=ConfirmDialog.createIntent(History.this,History.this.getResources().getString(R.string.quit),DialogCommon.EXITHUIPAI);
				History.this.startActivityForResult(quit_huipai_intent, DialogCommon.HISTORY_QUIT_HUIPAI);
				break;
			case CREATE_IMAGE_DIR:
				History.this.showMessageDialog(R.string.img_dir_error,DialogCommon.ERROR);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The position is saved only when scrolling stops. For example, first visible row 5
		// scrolled 30 px above the list top gives positionid 5 and top -30.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			positionid = view.getFirstVisiblePosition();
			View v = view.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
		}
	}

	/**
	 * SimpleAdapter is given no from/to mapping, so getView does all the binding. adapterMap
	 * records which positions draw the pressed background, separately from the activity's map, and
	 * is sized to the list passed at construction.
	 */
	private class ImageAdapter extends SimpleAdapter {
		List<HashMap<String,String>> adapterImages;
		LayoutInflater inflater;
		private Drawable pressed_bg;
		private Drawable default_bg;
		private SparseBooleanArray adapterMap;
		public ImageAdapter(List<HashMap<String,String>> images) {
			super(History.this, images,R.layout.history_list_item,null,null);
			this.adapterImages = images;
			inflater = (LayoutInflater) History.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pressed_bg = History.this.getResources().getDrawable(R.drawable.history_list_pressed);
			default_bg = History.this.getResources().getDrawable(R.drawable.history_list_normal);
			adapterMap=new SparseBooleanArray();
			for (int i = 0; i < images.size(); i++) {
				adapterMap.put(i, false);	
			}
		}
		/**
		 * Only records the flag. The row repaints once the caller calls notifyDataSetChanged.
		 */
		public void setItemBackground(int position,boolean selected){
			adapterMap.put(position, selected);
		}
		private class ViewHolder {
			ImageView image;
			TextView name;
			TextView createTime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			HashMap<String, String> item = adapterImages.get(position);
			// Rows are reused through ViewHolder, so each call sets every field, the thumbnail and
			// the background to overwrite the previous row's state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.history_list_item,null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.history_img);
				holder.name = (TextView) convertView.findViewById(R.id.history_title);
				holder.createTime = (TextView) convertView.findViewById(R.id.history_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The file is decoded in full on every bind, on the UI thread.
			Bitmap bitmap = BitmapFactory.decodeFile(item.get("path"));
			// Thumbnail is 50 x 50 px. The full bitmap is recycled once the scaled copy exists. A
			// missing or unreadable file shows no thumbnail, also on a recycled row.
			Bitmap thumbnail = (bitmap == null) ? null : Bitmap.createScaledBitmap(bitmap, 50, 50, false);
			holder.image.setImageBitmap(thumbnail);
			if (bitmap != null) {
				bitmap.recycle();
			}
			holder.createTime.setText(item.get("createtime"));
			holder.name.setText(item.get("name"));
			// SparseBooleanArray.get returns false for positions never put, so rows added after
			// construction draw the default background.
			if(adapterMap.get(position)){
				convertView.setBackgroundDrawable(pressed_bg);
			}else{
				convertView.setBackgroundDrawable(default_bg);
			}
			return convertView;
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, 1, 1, this.getResources().getString(R.string.history_delete_all_menu));
        return super.onCreateOptionsMenu(menu);
    }
    @Override   
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The only item, delete-all, is hidden while the list is empty or multi-select is active.
    	if(this.images.size()==0 || editState==true){
    		menu.getItem(0).setVisible(false);
    	}else{
    		menu.getItem(0).setVisible(true);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 is the delete-all entry added in onCreateOptionsMenu. Its confirmation comes
		// back under ALLDELETE.
		if (item.getItemId() == 1) {
			Intent delete_all_intent=ConfirmDialog.createIntent(this, 
					this.getResources().getString(R.string.history_delete_all_tip),DialogCommon.WARN);
			startActivityForResult(delete_all_intent, ALLDELETE);
		}
		return true;
	}
}
