/*
 * A dropdown language picker. A rounded header, with an optional icon at its left, toggles a
 * ListView of Language rows shown below it. Picking a row makes it the only selected entry, puts
 * its name in the header, collapses the list and notifies the listener. setLanguages() fills the
 * list that the view and its adapter share, and it preselects an entry matching a given locale,
 * falling back to English. setLayoutParams() lays out the header, icon and list from the header
 * height and grows the view to hold up to five rows.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.ViewFactory;
import unnamed.ViewUtils;

public class lxMenuView extends FrameLayout implements View.OnClickListener
{
	public static class Language
	{
		/**
		 * While this flag is set, the adapter draws the row in red. clearSelection() clears the
		 * flag on every entry.
		 */
		public boolean selected = false;
		public Locale  locale;
		public String  name;

		public Language(String nm,Locale lc)
		{
			locale = lc;
			name   = nm;
		}
	}

	public static class LanguageAdapter extends BaseAdapter
	{
		public static final String TAG = "LanguageApt";

		public static class ViewHolder
		{
			public TextView text;
			public View divider;
		}

		public Context          context;
		public LayoutInflater   inflater    = null;
		public List<Language>   languages   = null;
		public Language         selected    = null;
		/**
		 * Rows are 60 px high until setItemHeight() is called from setLayoutParams().
		 */
		public int              itemHeight  = 60;

		public LanguageAdapter(Context ctx, List<Language> data)
		{
			context  = ctx;
			inflater = LayoutInflater.from(ctx);
			languages = data;

			languages.size();
		}

		/**
		 * This runs before a new row is marked, so at most one entry is red after a click.
		 */
		public void clearSelection()
		{
			if(languages != null)
			{
				for(Language lang : languages)
				{
					lang.selected = false;
				}
			}
		}

		public void setItemHeight(float ih)
		{
			itemHeight = (int)ih;
			notifyDataSetChanged();
		}

		@Override public int getCount()
		{
			return languages == null?0:languages.size();
		}

		@Override public Object getItem(int i)
		{
			if(languages == null || i < 0 || i >= languages.size())return null;
			return languages.get(i);
		}

		@Override public long getItemId(int i)
		{
			// Every row reports id 0, so the list has no stable ids.
			return 0;
		}

		@Override public View getView(int i, View v, ViewGroup vg)
		{
			ViewHolder holder;
			View view;

			// Sizes are fixed when a row is first built, from the list width and the current
			// itemHeight. A recycled row keeps the size it was built with.
			if(v == null)
			{
				FrameLayout fl = new FrameLayout(context);
				view = fl;
				holder = new ViewHolder();
				holder.text = ViewFactory.createTextView(context,fl,null,0xFF666666,0,null);
				holder.divider = ViewFactory.createLine(context, fl, 0xFF999999);

				float w = vg.getWidth();
				float h = itemHeight;
				// The divider is inset by a third of the row height at each end. With the default
				// 60, integer division gives 20 px on each side.
				float px = itemHeight / 3;

				ViewFactory.setSize(w, h, fl);
				ViewFactory.setFrame(0,0, w, h, holder.text);
				ViewFactory.setFrame(px,0, w - px *2, 1, holder.divider);
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX,h / 2.5f);
				fl.setTag(holder);
			}
			else
			{
				view = v;
				holder = (ViewHolder)v.getTag();
			}

			Object t = getItem(i);
			if(t instanceof Language)
			{
				Language lang = (Language) t;
				holder.text.setText(lang.name);
				holder.text.setTextColor(lang.selected?0xFFFF0000:0xFF666666);
			}

			// Each row draws a 1 px divider at its top. The first row hides it, so no line sits
			// directly under the header.
			holder.divider.setVisibility(i == 0?View.GONE:View.VISIBLE);
			return view;
		}
	}

	public interface LanguageSelectedListener
	{
		void onLanguageSelected(lxMenuView menu, Language language);
	}

	public static final String BTN_TAG = "lxBtnTextView";

	public Context context          = null;
	public ImageView icon           = null;
	public TextView  selectedText   = null;
	public LanguageAdapter adapter  = null;
	public ListView  listView       = null;

	/**
	 * This is the same List instance that the adapter holds. Any change to it needs
	 * adapter.notifyDataSetChanged() before the rows update.
	 */
	public final List<Language> languages = new ArrayList<>();

	public LanguageSelectedListener listener = null;

	public boolean hasIcon  = false; //icon 是否占据了text的前端？

	/**
	 * While the list is open, the whole view gets a translucent white rounded background with a
	 * radius of half the header height. Closing it makes the background transparent.
	 */
	public final void expand(boolean ex)
	{
		listView.setVisibility(ex?View.VISIBLE:View.GONE);
		ViewUtils.setRoundBackground(ex?0x40FFFFFF:Color.TRANSPARENT, 0,
				0, itemHeight / 2,this);
	}


	public float itemHeight = 0;
	public int   padding = 0;
	public int   totalHeight = 0;

	public final void init(@NonNull Context ctx)
	{
		context = ctx;

		icon = ViewFactory.createImageView(context,this,0,true);
		selectedText = ViewFactory.createTextView(context, this,
				null, 0xFF666666, 0, this);

		listView = new ListView(context);
		addView(listView);
		// A pick clears every flag, marks only the tapped entry, updates the header and collapses
		// the list before the listener sees the choice.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Language item = (Language) parent.getAdapter().getItem(position);
				adapter.clearSelection();
				item.selected = true;
				adapter.notifyDataSetChanged();
				selectedText.setText(item.name);
				expand(false);

				if (listener != null) listener.onLanguageSelected(lxMenuView.this, item);
			}
		});

		adapter = new LanguageAdapter(context,languages);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);

		// The picker starts collapsed.
		expand(false);
	}

	public lxMenuView(@NonNull Context context)
	{
		super(context);
		init(context);
	}
	
	public lxMenuView(@NonNull Context context, @Nullable AttributeSet attributeSet)
	{
		super(context, attributeSet);
		init(context);
	}
	
	public lxMenuView(@NonNull Context context, @Nullable AttributeSet attributeSet, int i)
	{
		super(context, attributeSet, i);
		init(context);
	}

	/**
	 * An icon of 0 means no icon, so the header text starts at the plain padding. In that case the
	 * image is still set with 0. The entries replace the old ones, and the header is emptied
	 * before a match is searched.
	 */
	public void setLanguages(int icon,Locale currentLanguage,
			@Nullable Language... languages)
	{
		hasIcon = icon != 0;
		this.icon.setImageResource(icon);
		this.languages.clear();
		selectedText.setText(null);

		if(languages != null && languages.length > 0)
		{
			this.languages.addAll(Arrays.asList(languages));
		}

		boolean selected = false;

		// The first entry in list order wins. An entry matches when the current locale's language
		// code equals the entry's code or starts with it. For example, current "zh" with entries
		// fr, zh selects zh.
		if(currentLanguage != null)
		{
			for (Language lang : this.languages)
			{
				if (currentLanguage.getLanguage().equals(lang.locale.getLanguage())
						|| currentLanguage.getLanguage().startsWith(lang.locale.getLanguage()))
				{
					selectedText.setText(lang.name);
					lang.selected = true;
					selected = true;
					break;
				}
			}
		}

		// If nothing matched, the first English entry is selected. With no English entry, the
		// header stays empty and no row is marked.
		if(!selected)
		{
			for (Language lang : this.languages)
			{
				if (Locale.ENGLISH.getLanguage().equals(lang.locale.getLanguage())
						|| Locale.ENGLISH.getLanguage().startsWith(lang.locale.getLanguage()))
				{
					selectedText.setText(lang.name);
					lang.selected = true;
					break;
				}
			}
		}
		// The number of visible rows (at most five) is computed only in setLayoutParams(). Layout
		// params must be set again after the entries change.
		adapter.notifyDataSetChanged();
	}

	@Override public void onClick(View v)
	{
		// Only a tap on the header toggles the list, based on whether the list is currently
		// visible.
		if(v == selectedText)
		{
			expand(listView.getVisibility() != View.VISIBLE);
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		// MATCH_PARENT and WRAP_CONTENT are ignored. lp.height is the header height, and the view
		// grows to hold up to five rows. Example h=100 with 8 entries: list 500 high, total 601,
		// padding 15, text 40 px. lp is changed in place, so when a parent hands the same lp back
		// with the height set here, the header keeps its height.
		if(lp.width < 0 || lp.height < 0)return;

		float w = lp.width;
		float h = lp == getLayoutParams() && lp.height == totalHeight ? itemHeight : lp.height;

		itemHeight = h;
		padding  = (int)(h * 0.15f);

		// The list is at most five rows high. With more entries, the extra rows scroll inside it.
		int count = Math.min(adapter.getCount(),5);
		float lh = h * count;
		
		lp.height = totalHeight = (int)(h + lh) + 1;
		super.setLayoutParams(lp);

		ViewFactory.setFrame(0,0,w,h,selectedText);
		// The icon is an h×h square at the header's left on top of the text. hasIcon shifts the
		// text's left padding by one header height to clear it.
		ViewFactory.setFrame(0,0,h,h,icon);
		ViewFactory.setFrame(0,h,w,lh,listView);

		adapter.setItemHeight(itemHeight);

		selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.4f);
		selectedText.setPadding(hasIcon?(int)itemHeight:padding, 0, padding, 0);
		icon.setPadding(padding,padding,padding,padding);

		// A 1 px gray border with radius h/2 gives the header rounded ends.
		ViewUtils.setRoundBackground(Color.WHITE,1, 0xFF898989,
				h / 2, selectedText);
	}
}
