package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.constants.FolderSelectItem;
import com.lanrevel.magcast.helpers.MCPublisher;

/**
 * 
 * Folder selection Adapter for Spinner 
 *
 */
public class FolderSelectAdapter  extends BaseAdapter implements SpinnerAdapter
{
	/**
	 * Application context
	 */
	private Context context;
	
	/**
	 * Constructor requires context as parameter
	 * @param c Application context
	 */
	public FolderSelectAdapter(Context c)
	{
		context = c;
	}
	
	/**
	 * Get count of items in Folder Spinner 
	 */
	@Override
	public int getCount() 
	{
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		// Two rows are always present, "all" and "downloads". The special and subscribers-only
		// rows are added only when the publisher has issues of that kind.
		int items = 2;
		if(publisher.hasSpecialIssues())
		{
			items++;
		}
		if(publisher.hasSubscribersOnlyIssues())
		{
			items++;
		}
				
		return items;
	}
	
	/**
	 * Get single row of spinner
	 */
	@Override
	public View getView(int position, View cell, ViewGroup parent) 
	{
		FolderSelectItem item = new FolderSelectItem(context);
		MCPublisher publisher = MCPublisher.sharedPublisher(context);
		
		// Maps the visible row to a fixed slot (0 all, 1 special, 2 private, 3 downloads) by
		// stepping over hidden slots. Example: with no special issues, row 1 becomes slot 2, or
		// slot 3 if there are no subscribers-only issues either.
		if(position >= 1 && !publisher.hasSpecialIssues())
		{
			position++;
		}
		if(position >= 2 && !publisher.hasSubscribersOnlyIssues())
		{
			position++;
		}
		
		String title = "";
		switch (position) 
		{
		case 0:
			title = context.getString(R.string.all);
			break;
		case 1:
			title = context.getString(R.string.special);
			break;

		case 2:
			title = context.getString(R.string.private_issues);
			break;
			
		case 3:
			title = context.getString(R.string.downloads);
			break;
		}
		
		item.setTitle(title);

		
		return item;
	}

	/**
	 * Get single item (not yet implemented)
	 */
	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	/**
	 * Get id of item (not yet implemented)
	 */
	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	
}
