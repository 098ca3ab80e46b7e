/*
 * Builds the issue list shown for one folder from the shared publisher's issues. Each call to
 * notifyDataSetChanged rebuilds the list: it filters issues by the current folder type and orders
 * them before the list view is told to refresh. Changing the folder through setFolderType triggers
 * that rebuild. Rows reuse IssueSmallView instances, and no row is selectable.
 */
package com.lanrevel.magcast.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.IssueSmallView;

import java.util.ArrayList;

public class IssuesListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<MCProduct> productsList;
	/**
	 * Starts at -1 in the constructor so that the first setFolderType(0) counts as a change and
	 * builds the list; otherwise productsList would stay null and getCount would throw.
	 */
	private int folderType;
	
	public IssuesListAdapter(Context c)
	{
		context = c;
		folderType = -1;
		// all issues
		setFolderType(0);
	}
	@Override
	protected void finalize()
	{
		Log.d("fin","adapter fin");
	}
	
	public void setFolderType(int folderType)
	{

		// Setting the same folder again skips the rebuild.
		if(this.folderType != folderType)
		{
			this.folderType = folderType;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() 
	{
		MCPublisher publisher = MCPublisher.sharedPublisher(context);

		productsList = new ArrayList<MCProduct>();

		ArrayList<MCProduct> regularIssues = new ArrayList<MCProduct>();
		ArrayList<MCProduct> specialIssues = new ArrayList<MCProduct>();

		// A null issue ends the scan, so issues after the first null index are never shown.
		for(int i = 0; i < publisher.numberOfIssues(); i++)
		{
			MCProduct issue = publisher.issueAtIndex(i);

			if(issue != null)
			{
				boolean accept = true;
				// 0: all, 1: special, 2: subscribers only, 3: downloads
				switch (folderType) 
				{
				case 0:
					break;

				case 1:
					accept = issue.isSpecial();
					break;
					
				case 2:
					accept = issue.isSubscribersOnly();
					break;
					
				case 3:
					accept = (issue.getStatus() == MCProductStatus.MCProductStatusAvailable);
					break;

				default:
					accept = false;
					break;
				}

				// Invisible issues stay out of every folder while their status is NotAvailable,
				// even when the folder filter accepted them.
				if(issue.isInvisible() && issue.getStatus() == MCProductStatus.MCProductStatusNotAvailable)
				{
					accept = false;
				}
				
				if(accept)
				{
					if(issue.isSpecial())
					{
						specialIssues.add(issue);
					}
					else
					{
						regularIssues.add(issue);
					}
				}
				
			}
			else
			{
				break;
			}
		}
		
		// Order is the newest regular issue first, then all special issues, then the other
		// regulars; for example, regulars R1, R2 and special S1 give R1, S1, R2.
		if(regularIssues.size() > 0)
		{
			productsList.add(regularIssues.get(0));
			regularIssues.remove(0);
		}

		productsList.addAll(specialIssues);

		if(regularIssues.size() > 0)
		{
			productsList.addAll(regularIssues);
		}
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return productsList.size();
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
		// The cast assumes any recycled view came from this adapter, so it is an IssueSmallView
		// that can be given a new product.
		IssueSmallView smallIssueView = (IssueSmallView)recycledView;
		MCProduct product = productsList.get(position);
				
		if(smallIssueView == null)
		{
			smallIssueView = new IssueSmallView(product, context);
		}
		else
		{
			smallIssueView.setProduct(product);
		}
				
		return smallIssueView;		
	}

	@Override
	public boolean areAllItemsEnabled() 
	{
		return false;
	}
	
	/**
	 * Every row reports disabled, so the list view does not handle clicks or selection on rows.
	 */
	@Override
	public boolean isEnabled(int position)
	{		
		return false;
	}
}
