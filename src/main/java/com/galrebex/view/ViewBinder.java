/*
 * Builds result screens from parsed option data. Each bind method first adds the given parent view
 * to the shared container, then fills the header text and icon from the attribute map and wires
 * click handlers. bindList also renders the first element's nodes through TemplateBinder into a
 * child container chosen by the option style. It then adds collapse toggles, a label submission
 * that calls the network on a worker thread, and a search that opens a URL built from a template.
 * The params map, shared by all methods, supplies the count, an image path and the label and
 * search URLs.
 */
package com.galrebex.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.common.DialogCommon;
import com.galrebex.ctmusic.Help;
import com.galrebex.ctmusic.R;
import com.galrebex.ctmusic.Upload;
import com.galrebex.dialog.MessagesDialog;
import com.galrebex.net.GalrebexNetConnection;
import com.galrebex.style.GalrebexNodeStyle;
import com.galrebex.style.GalrebexOptionStyle;
import com.galrebex.style.GalrebexStyle;
import com.galrebex.xml.GalrebexXmlElement;
import com.galrebex.xml.GalrebexXmlNode;
import com.galrebex.xml.GalrebexXmlOption;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ViewBinder{
    
	protected static final String REQUEST = "request";

	/**
	 * Keys looked up in attribute maps: header and icon in the attr map given to each bind method,
	 * styleid in each node's own attributes.
	 */
	public static final String HEADER = "header";
	public static final String STYLE_ID = "styleid";
	public static final String ICON= "icon";

	private Activity activity;
	
	private ViewGroup container;
	/**
	 * Handed on to every SimpleTemplateBinder and TemplateBinder this class creates, so images are
	 * shared across all bound views.
	 */
	private HashMap<String,Bitmap> imgCache;
	/**
	 * May be null; bindList then returns right after adding the parent view, before reading any
	 * value from it.
	 */
	private HashMap<String,String> params;
    
	/**
	 * Only stores references; nothing is added to the container until a bind method is called.
	 */
	public ViewBinder(Activity activity, ViewGroup container, HashMap<String, String> params, HashMap<String,Bitmap> imgCache, Handler h) {
		this.activity = activity;
		this.container = container;
		this.params = params;
		this.imgCache = imgCache;
	}

    /**
     * Each map in data becomes one bound view appended to the container, in list order; from, to
     * and the template id are passed through unchanged, and an empty list adds nothing.
     */
    public void bindSimpleList(List<HashMap<String, String>> data, int template, String[] from, int[] to) {
    	for (HashMap<String, String> d : data) {
    		SimpleTemplateBinder binder = new SimpleTemplateBinder(activity, template, d, from, to, imgCache);
    		binder.bind(container);
    	} 
    }

    /**
     * The parent is added before any check, so it still appears when the method returns early at
     * the next test; in that case no count, header, nodes or handlers are set on it.
     */
    public void bindList(final View parent, GalrebexXmlOption option, GalrebexOptionStyle os, HashMap<String, String> attr) {
		container.addView(parent);
		
		final View nodeContainer = parent.findViewById(os.getContainer());
		if (nodeContainer == null || params == null || attr == null) return;

		
		final TextView txtCount = (TextView) parent.findViewById(R.id.count);
		if (txtCount != null ) {
			txtCount.setText(params.get("count"));
		}
		
		String header = attr.get(ViewBinder.HEADER);
		if (header != null && !"".equals(header)) {
			final TextView txt = (TextView) parent.findViewById(R.id.header);
			if (txt != null) { txt.setText(header); }
		}
		
		String icon = attr.get(ViewBinder.ICON);
		if (icon != null && !icon.equals("")) {
			ImageView img = (ImageView)parent.findViewById(R.id.icon);
			// The icon attribute is a key into GalrebexStyle.icons, which yields a drawable
			// resource id; an unknown key leaves the layout's default image in place.
			if (img != null && GalrebexStyle.icons.containsKey(icon)) {
				img.setImageResource(GalrebexStyle.icons.get(icon));
			}
		}
		
		// only the first element of the option is bound
		Iterator<GalrebexXmlElement> elements = option.getElements().iterator();
		if (elements.hasNext()) {
			GalrebexXmlElement element = elements.next();
			for (GalrebexXmlNode node : element.getNodes()) {
				HashMap<String, String> eleAttr = node.getAttributes();
				
				// Nodes whose styleid has no entry in GalrebexStyle.nodeStyle are skipped without
				// adding anything.
				GalrebexNodeStyle ns = GalrebexStyle.nodeStyle.get(eleAttr.get(ViewBinder.STYLE_ID));
				if (ns != null) {
					// Each node with a known style is rendered with that style's template, from/to
					// lists and type, and appended to nodeContainer in node order. The cast
					// requires the style's container id to name a ViewGroup.
					TemplateBinder tBinder = new TemplateBinder(activity, ns.getTemplate(), node, ns.getFrom(), ns.getTo(), imgCache);
					tBinder.setType(ns.getType());
					tBinder.bind((ViewGroup)nodeContainer);
				}
			} 
		}
		
		// Alpha 45 of 255 leaves these backgrounds about 18% opaque; each view is changed only if
		// the layout has it.
		View itemTemplateView = parent.findViewById(R.id.item_template_10);
		if(null != itemTemplateView){
			itemTemplateView.getBackground().setAlpha(45);
		}
		
		View optionTemplate3View = parent.findViewById(R.id.option_template_3);
		if(null != optionTemplate3View){
			optionTemplate3View.getBackground().setAlpha(45);
		}
		
		View optionTemplate20View = parent.findViewById(R.id.option_template_20);
		if(null != optionTemplate20View){
			optionTemplate20View.getBackground().setAlpha(45);
		}
		
		final Button visible =(Button) parent.findViewById(R.id.visible);
		final View resultLine = parent.findViewById(R.id.result_line);
		final View header_bar = parent.findViewById(R.id.header_bar);
		// The toggle is wired only when all three views exist. A tap on the header bar hides or
		// shows the node list and result line together, and the arrow shows the new state: down
		// when hidden, up when shown.
		if (visible != null && resultLine != null && header_bar != null) {
			
			header_bar.setOnClickListener(
			  new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						if(nodeContainer.getVisibility() ==View.VISIBLE){
							nodeContainer.setVisibility(View.GONE);
							if(null != resultLine){
								resultLine.setVisibility(View.GONE);
							}
							visible.setBackgroundResource(R.drawable.bg_down_axing);
						}
						else{
							nodeContainer.setVisibility(View.VISIBLE);
							if(null != resultLine){
								resultLine.setVisibility(View.VISIBLE);
							}
							visible.setBackgroundResource(R.drawable.bg_up_axing);
						}
					}
					catch(Exception e){
						
					}
				}
			  }
			);
		}
		
		// The child count is taken once, after the nodes above were added. Rows added later get no
		// listener and are not toggled by it.
		final ImageView show = (ImageView)parent.findViewById(R.id.show_one);
		if(null !=show){
			final ViewGroup group =(ViewGroup)nodeContainer;
			final int count = group.getChildCount();
			if(count >0){
				for(int j=0;j<count;j++){
					View view = group.getChildAt(j);
					
					// Every row gets the same behaviour, so tapping any row, the first included,
					// collapses or expands all rows after the first.
					view.setOnClickListener(
							   new View.OnClickListener(){
							   	
							   	@Override
								public void onClick(View v) {
									// Becomes true if at least one row was hidden by this tap. For
									// example, with 3 rows all visible, rows 1 and 2 are hidden,
									// gone is true and the arrow points down; if rows are in mixed
									// states, each one simply flips.
									boolean gone=false;
									try{
										// toggles every child except the first one
										for(int i=1;i<count;i++){
											View view = group.getChildAt(i);
											if(null != view){
												if(view.getVisibility() ==View.VISIBLE){
													view.setVisibility(View.GONE);
													gone = true;
												}
												else{
													view.setVisibility(View.VISIBLE);
												}
											}
										}
										
										if(gone){
											show.setBackgroundResource(R.drawable.bg_down_axing);
										}
										else{
											show.setBackgroundResource(R.drawable.bg_up_axing);
										}
									}
									catch(Exception e){
										
									}
								}
									  }
									);
				}
			}	
		}
		
		final ImageView image = (ImageView) parent.findViewById(R.id.no_match_image);
		if(null != image){
			// The image is read from the path value in params, parsed as a URI.
			image.setImageURI(Uri.parse(params.get("path")));
		}
		
		View get_help = parent.findViewById(R.id.get_help);
		if(null != get_help){
			get_help.setOnClickListener(
			new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Opens the Help screen on top of the current activity.
					Intent intent = new Intent(activity,Help.class);
		        	activity.startActivity(intent);
				}
			});
		}

		final Button no_match_label = (Button) parent.findViewById(R.id.no_match_label);
		final EditText labelEditText = (EditText) parent.findViewById(R.id.label_text);
		
		if (no_match_label != null) {
			no_match_label.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The URL and text are read at click time, so the current field text is sent.
				// Nothing happens if the layout lacks the text field or params has no label URL.
				final String label_url = params.get(Upload.LABEL_URL);
				if(labelEditText != null  && label_url != null){	
	                	final String labelText = labelEditText.getText().toString().trim();
	                	// The label goes over the network off the UI thread; its answer is shown on it.
	                	new Thread() {
	                		public void run() {
	                			// Runs on the worker thread; its result is captured in a final
	                			// local so the UI-thread runnable below can read it.
	                			final boolean labelled = GalrebexNetConnection.label(label_url,labelText);
	                			activity.runOnUiThread(new Runnable() {
	                				public void run() {
	                	try{                		
	                		// On true, the label area is hidden and a thanks message is shown; on
	                		// false (label reports any failure so), a failure message is shown.
	                		if(labelled){
	    						View label_c= parent.findViewById(R.id.label_content);
	    						if(null != label_c){
	    							label_c.setVisibility(View.GONE);
	    						}
	    						Intent intent = MessagesDialog.createIntent(
	    								activity, R.string.no_match_thanks, DialogCommon.WARN);
	    						activity.startActivity(intent);
	                		}else{
	                			Intent intent = MessagesDialog.createIntent(
	    								activity, R.string.no_match_label_failed, DialogCommon.WARN);
	    						activity.startActivity(intent);
	    					}
	                	}catch(Exception e){}
	                				}
	                			});
	                		}
	                	}.start();
	                }
				}
			});
		}

		// The search handler is wired only when both the button and its text field exist.
		final Button word_search = (Button) parent.findViewById(R.id.search);
		final EditText searchEditText = (EditText) parent.findViewById(R.id.search_text);
		if(word_search != null && searchEditText != null){
			word_search.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					try{	
						if(searchEditText != null ){
							String text=searchEditText.getText().toString();
							text =text.trim();
							
							// The URL template is read from params at click time; a missing or
							// empty template makes the tap do nothing.
							String url = params.get(Upload.SEARCH_URL);
							if(null != url && !url.equals("")){
								// Every "$$$" in the template is replaced with the trimmed text,
								// URL-encoded. For example, "...?q=$$$" with the text " blue sky "
								// becomes "...?q=blue+sky", which then opens through ACTION_VIEW.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("$$$", URLEncoder.encode(text))));
	        					activity.startActivity(intent);
							}
						}
					}catch(Exception e){}
				}
			});
		}
		
        // One watcher serves both fields, so an edit in either one re-checks both buttons. A
        // button is enabled only while its own field is non-empty; a pair the layout lacks is skipped.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start,int before, int count) {
              if (no_match_label != null && labelEditText != null) { no_match_label.setEnabled(labelEditTextFieldIsValid()); }
              if (word_search != null && searchEditText != null) { word_search.setEnabled(searchEditTextFieldIsValid()); }
            }
            private boolean labelEditTextFieldIsValid(){
                return !TextUtils.isEmpty(labelEditText.getText());
            }
            private boolean searchEditTextFieldIsValid(){
                return !TextUtils.isEmpty(searchEditText.getText());
            }
        };
	   // The watcher fires only on a change, so each button keeps its initial enabled state until
	   // the first edit in either field.
	   if (labelEditText != null) {
            labelEditText.addTextChangedListener(fieldValidatorTextWatcher);
        }
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(fieldValidatorTextWatcher);
        }
	}

	/**
	 * Adds the parent, fills the header and icon, and loads the image view from the path value in
	 * params; it wires no click handlers.
	 */
	public void bindButton(View parent, GalrebexXmlOption option, GalrebexOptionStyle os, HashMap<String, String> attr) {
		
		container.addView(parent);
		String header = attr.get(ViewBinder.HEADER);
		if (header != null && !"".equals(header)) {
			final TextView txt = (TextView) parent.findViewById(R.id.header);
			txt.setText(header);
		}
		
		String icon = attr.get(ViewBinder.ICON);
		if (icon != null && !icon.equals("")) {
			ImageView img = (ImageView)parent.findViewById(R.id.icon);
			if (img != null && GalrebexStyle.icons.containsKey(icon)) {
				img.setImageResource(GalrebexStyle.icons.get(icon));
			}
		}
		
		ImageView image = (ImageView) parent.findViewById(R.id.image);
		if(null != image){
			image.setImageURI(Uri.parse(params.get("path")));
		}
		
	}

	/**
	 * Adds the parent and fills the icon and header. A tap on the header bar then opens a web URL
	 * taken from the option data.
	 */
	public void bindWeb(View parent, final GalrebexXmlOption option, GalrebexOptionStyle os, HashMap<String, String> attr) {
		container.addView(parent);

		String icon = attr.get(ViewBinder.ICON);
		if (icon != null && !icon.equals("")) {
			ImageView image = (ImageView)parent.findViewById(R.id.icon);
			// Tests the looked-up value instead of containsKey, so a key mapped to null is skipped
			// as well.
			if (image != null && GalrebexStyle.icons.get(icon) != null) {
				image.setImageResource(GalrebexStyle.icons.get(icon));
			}
		}
		
		String header = attr.get(ViewBinder.HEADER);
		if (header != null && !header.equals("")) {
			TextView txt = (TextView) parent.findViewById(R.id.header);
			if (txt != null) { txt.setText(header); }
		}
		
		View header_bar = parent.findViewById(R.id.header_bar);
		if(null != header_bar){
			header_bar.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						// The URL is the "url" data entry of the first node of the first element,
						// read at tap time. If that lookup throws, for example on an empty list,
						// the exception is caught and nothing opens.
						String url = option.getElements().get(0).getNodes().get(0).getData().get("url").getText();
						if(null != url && !url.equals("")){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
						}
					}
					catch(Exception e){}
					
				}
			}
			);
		}
	}

}
