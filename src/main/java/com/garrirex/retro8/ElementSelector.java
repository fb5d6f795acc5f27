/*
 * Shows a full-size list of controller elements, each row a picture cropped from the controller
 * skin plus the element's id. Tapping a row hands its element to onElementSelected, which a
 * subclass supplies. The adapter stores each element on its ElementItemView row, so the click
 * handler reads it back from the row instead of from the adapter.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrirex.retro8.touchcontrol.ControllerGraphic;
import com.garrirex.retro8.touchcontrol.ControllerGraphicElement;

import java.util.ArrayList;

abstract class ElementSelector extends ListView implements AdapterView.OnItemClickListener  {

	public ElementSelector(Context context,ControllerGraphic g, ArrayList<ControllerGraphicElement> list) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		// The adapter calls getContext(), so it is created only after super(context).
		setAdapter(new ElementListAdapter(g,list));
		this.setOnItemClickListener(this);
	}


    abstract void onElementSelected(ControllerGraphicElement c);

	
	//When an item in the list is clicked
	@Override
	public void onItemClick(AdapterView<?> list, View itemview, int position, long id)
	{
		// The cast holds because the adapter only ever builds ElementItemView rows.
		ElementItemView row = (ElementItemView)itemview;
		if (row.element != null)
			onElementSelected(row.element);
	}

	/** Rows of ElementItemView: the element's picture cut from the skin, and its id. */
	class ElementListAdapter extends ArrayAdapter<ControllerGraphicElement> {
		ControllerGraphic g;

		ElementListAdapter(ControllerGraphic g, ArrayList<ControllerGraphicElement> list) {
			// Resource id 0 is passed because getView is overridden and never inflates a layout.
			super(ElementSelector.this.getContext(), 0, list);
			this.g = g;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ElementItemView v = (ElementItemView) convertView;
			if (v == null)
				v = new ElementItemView(getContext());
			v.element = getItem(position);
			Rect r = v.element.staticBounds;
			// Crops the element's staticBounds from the skin bitmap; the rectangle must lie inside
			// controllerImage or createBitmap throws. A new bitmap is made on every bind, even for
			// a recycled row.
			v.icon.setImageBitmap(Bitmap.createBitmap(g.controllerImage, r.left, r.top, r.width(), r.height()));
			v.text.setText(v.element.id);
			return v;
		}
	}
	
	}
