/*
 * Supplies list rows for a list of WeiboBean items. A row layout is inflated only when no recycled
 * view is offered, and its text and icon views are cached in a ViewHolder kept as the row's tag.
 * Each row then shows the bean's text and an icon chosen by the bean's id and icon flag.
 */
package com.galrebex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.ctmusic.R;
import com.galrebex.weibo.model.WeiboBean;

import java.util.List;

public class WeiboAdapter extends ArrayAdapter<WeiboBean>{
	
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private WeiboBean weiboBean;

	public WeiboAdapter(Context context,List<WeiboBean> weiboList) {
		// A resource id of 0 is enough here because getView inflates its own layout instead of
		// relying on the base adapter.
		super(context, 0, weiboList);

		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
	}
	
	public View getView( int position , View convertView , ViewGroup viewgroup )
	{
		ViewHolder viewholder;
		// The field is overwritten on every call, so it holds only the item of the most recent
		// row.
		weiboBean = getItem( position );
		// A recycled row already carries its ViewHolder in its tag, so the lookups run only once
		// per inflated row.
		if ( convertView == null )
		{
			convertView = mLayoutInflater.inflate(R.layout.weibo_list, viewgroup, false );
			viewholder = new ViewHolder();
			viewholder.parent = convertView;
			viewholder.weiboStr = ( TextView ) convertView.findViewById(R.id.weibo_str);
			viewholder.weiboIcon = ( ImageView ) convertView.findViewById(R.id.weibo_icon);

			convertView.setTag( viewholder );
		} else {
			viewholder = ( ViewHolder ) convertView.getTag();
		}
		
		// Id "1" selects the qq drawables and "2" the sina ones; an icon flag of "1" picks the
		// plain drawable, and any other value picks the _df one. For example, id "2" with flag "0"
		// shows sina_df. Any other id leaves a recycled row's previous text and icon unchanged.
		if(weiboBean.getId().equals("1")){
			if(weiboBean.getWeiboIcon().equals("1")){
				viewholder.weiboIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.qq));
				viewholder.weiboStr.setText(weiboBean.getWeiboStr());
			}
			else{
				viewholder.weiboIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.qq_df));
				viewholder.weiboStr.setText(weiboBean.getWeiboStr());
			}
		}
		else if(weiboBean.getId().equals("2")){
			if(weiboBean.getWeiboIcon().equals("1")){
				viewholder.weiboIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.sina));
				viewholder.weiboStr.setText(weiboBean.getWeiboStr());
			}
			else{
				viewholder.weiboIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.sina_df));
				viewholder.weiboStr.setText(weiboBean.getWeiboStr());
			}
		}
		
		return convertView;
	}

	/**
	 * Per-row cache of the views looked up at inflation.
	 */
	class ViewHolder
	{
		View parent;
		TextView weiboStr;
		ImageView weiboIcon;
	}
}
