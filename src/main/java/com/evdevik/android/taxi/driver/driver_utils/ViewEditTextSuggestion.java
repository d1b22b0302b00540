package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Address field with a list of Addr suggestions under it. The caller feeds the list
 * (setLoading, then setSuggestions); a picked suggestion becomes the text (its key) and the
 * view's tag, the address to store: "city,district,key" (Utils.formatString2Addr gives the
 * key back). Text that matches no picked or suggested address leaves the tag null.
 */
public class ViewEditTextSuggestion extends EditText {

	public interface OnTextChangedListener {
		void onTextChanged(Editable s);
	}

	private final ArrayList<OnTextChangedListener> listeners = new ArrayList<OnTextChangedListener>();
	private final ArrayList<Addr> suggestions = new ArrayList<Addr>();
	private boolean loading = false;
	/**
	 * True only while pick() sets the text, so the text listeners do not hear that change.
	 */
	private boolean picking = false;
	private boolean customEllipsize = false;
	private Addr picked;
	ListPopupWindow popup;
	private final SuggestionAdapter adapter = new SuggestionAdapter();

	public ViewEditTextSuggestion(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		popup = new ListPopupWindow(getContext());
		popup.setAnchorView(this);
		popup.setAdapter(adapter);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are disabled while loading, so a click here comes only from a suggestion
				// row and the position indexes suggestions.
				pick(suggestions.get(position));
			}
		});
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit away from the picked key drops the pick and the tag; pick() sets picked
				// before setText, so its own change keeps them.
				if (picked != null && !TextUtils.equals(s, picked.key)) {
					picked = null;
					setTag(null);
				}
				// a picked suggestion is not searched again
				if (!picking) {
					for (OnTextChangedListener l : listeners) {
						l.onTextChanged(s);
					}
				}
			}
		});
	}

	public void addOnTextChangedListener(OnTextChangedListener l) {
		listeners.add(l);
	}

	/** Shows a "searching" row until setSuggestions. */
	public void setLoading() {
		loading = true;
		adapter.notifyDataSetChanged();
		showPopup();
	}

	/** Shows the suggestions under the field; null or empty clears them. */
	public void setSuggestions(ArrayList<Addr> list) {
		loading = false;
		suggestions.clear();
		if (list != null) {
			suggestions.addAll(list);
		}
		adapter.notifyDataSetChanged();
		// text typed or restored exactly as a suggested address stands for that address
		if (picked == null) {
			for (Addr addr : suggestions) {
				// Compares content, so a typed String and the Editable match when their characters
				// match.
				if (TextUtils.equals(addr.key, getText())) {
					picked = addr;
					setTag(toTag(addr));
					break;
				}
			}
		}
		// The "searching" row is gone too, because loading was cleared above.
		if (suggestions.isEmpty()) {
			popup.dismiss();
		} else {
			showPopup();
		}
	}

	/** True when the text is a picked (or exactly suggested) address. */
	public boolean isTextValid() {
		return picked != null && TextUtils.equals(picked.key, getText());
	}

	/** One line, cut with an ellipsis while the field is not being edited. */
	public void setCustomEllipsize() {
		customEllipsize = true;
		setSingleLine(true);
		// The ellipsis applies only while unfocused; onFocusChanged keeps it in step later.
		setEllipsize(isFocused() ? null : TextUtils.TruncateAt.END);
	}

	private void pick(Addr addr) {
		// Set before setText, so afterTextChanged finds the text equal to picked.key and leaves
		// the tag.
		picked = addr;
		setTag(toTag(addr));
		picking = true;
		setText(addr.key);
		// Puts the cursor after the inserted key.
		setSelection(getText().length());
		picking = false;
		popup.dismiss();
	}

	private static String toTag(Addr addr) {
		// Null parts become empty: city "A", no district, key "K" give "A,,K".
		return (addr.city == null ? "" : addr.city) + "," + (addr.district == null ? "" : addr.district) + ","
				+ addr.key;
	}

	private void showPopup() {
		// show() needs the anchor in a window; before attaching or while disabled nothing is
		// shown.
		if (getWindowToken() != null && isEnabled()) {
			popup.show();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (customEllipsize) {
			setEllipsize(focused ? null : TextUtils.TruncateAt.END);
		}
		if (!focused) {
			popup.dismiss();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dismissed before detaching so the popup does not outlive its anchor.
		popup.dismiss();
		super.onDetachedFromWindow();
	}

	private class SuggestionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// While loading, the single "searching" row stands in for the whole list.
			return loading ? 1 : suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return loading ? null : suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return !loading;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : LayoutInflater.from(getContext())
					.inflate(android.R.layout.simple_list_item_2, parent, false);
			TextView text1 = (TextView) row.findViewById(android.R.id.text1);
			TextView text2 = (TextView) row.findViewById(android.R.id.text2);
			if (loading) {
				text1.setText("正在搜索…");
				text2.setText("");
			} else {
				Addr addr = suggestions.get(position);
				text1.setText(addr.key);
				text2.setText((addr.city == null ? "" : addr.city) + (addr.district == null ? "" : addr.district));
			}
			return row;
		}
	}
}
