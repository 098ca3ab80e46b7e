/*
 * Lists the shared publisher's resources, filling one ResourceCell per row. The count and each
 * row's data are read from the publisher at call time, so nothing is cached here.
 */
package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCResource;
import com.lanrevel.magcast.views.ResourceCell;

public class ResourcesListAdapter extends BaseAdapter 
{

	private Context context;
	
	public ResourcesListAdapter(Context context) 
	{
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{
		return MCPublisher.sharedPublisher(context).numberOfResources();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View recycledView, ViewGroup parent) 
	{
		// Reused cells keep their old content until the three setters below overwrite it with the
		// resource at this position.
		ResourceCell resourceCell = (ResourceCell) recycledView;
		
		if(resourceCell == null)
		{
			resourceCell = new ResourceCell(context);
		}
		
		MCResource resource = MCPublisher.sharedPublisher(context).resourceAtIndex(position);
		
		resourceCell.setDescription(resource.getDescription());
		resourceCell.setIconImageUrl(resource.getImagePath());
		resourceCell.setTitle(resource.getTitle());
		
		return resourceCell;
	}

}
