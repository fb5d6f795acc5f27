package com.garrirex.retro8;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrirex.retro8.touchcontrol.ControllerGraphic;
import com.garrirex.retro8.touchcontrol.ControllerGraphicElement;

import java.util.ArrayList;

/**
 * List of controller elements. Subclasses decide what picking one does.
 */
abstract class ElementSelector extends ListView implements AdapterView.OnItemClickListener  {

	public ElementSelector(Context context,ControllerGraphic g, ArrayList<ControllerGraphicElement> list) {
		super(context);
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		setAdapter(new ElementListAdapter(g,list));
		this.setOnItemClickListener(this);
	}


    /**
     * Called only for rows whose element is non-null.
     */
    abstract void onElementSelected(ControllerGraphicElement c);

	
	//When an item in the list is clicked
	@Override
	public void onItemClick(AdapterView<?> list, View itemview, int position, long id)
	{
		// This cast holds only while the adapter supplies ElementItemView rows. Rows without an
		// element ignore clicks.
		ElementItemView g = (ElementItemView)itemview;
		if (g.element != null)
			onElementSelected(g.element);
	}
	
	}
