package com.lanrevel.magcast.adapters;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.views.FullVersionPageFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FullVersionActivityPagerAdapter extends FragmentStatePagerAdapter 
{	
	protected int screenOrientation;
	private ArrayList<String> htmlPages;
	private MCProduct product;

	public FullVersionActivityPagerAdapter(FragmentManager fm) 
	{
		super(fm);
	}
	
	/** 
	 * Collects the html pages of the first directory found in the product's destination path
	 * @return sorted list of all html files that contains this edition's articles
	 */
	public ArrayList<String> getHtmlPages() 
	{
		// Built once and cached, so files added later are not picked up. setProduct must be called
		// first. Only the first subdirectory returned by listFiles is scanned, and File does not
		// specify that order.
		if(this.htmlPages == null)
		{
			this.htmlPages = new ArrayList<String>();

			File listOfFiles[] = new File(this.product.getDestinationPath()).listFiles();
			for(File file : listOfFiles)
			{
				if(file.isDirectory())
				{
					listOfFiles = file.listFiles();

					for(File f : listOfFiles)
					{
						if(f.getName().endsWith(".html"))
						{
							this.htmlPages.add(f.getPath());
						}
					}
					break;
				}
			}

			// Page order is the lexical order of full paths, so "page10.html" sorts before
			// "page2.html".
			Collections.sort(this.htmlPages);
		}

		return htmlPages;
	}

	public void setScreenOrientation(int screenOrientation) 
	{
		this.screenOrientation = screenOrientation;
	}
	
	/**
	 * This method takes page name as parameter and returns index of html page which name contains given parameter. 
	 * Returns -1 if no such page was found.
	 * @param filename part of name of requested index of html page
	 * @return index of html page file
	 */
	public int getPageIndexWithFilename(String filename)
	{
		// Reads the cached list directly, so getHtmlPages or getCount must have run first. The
		// first path containing the text wins.
		for(int i = 0; i < this.htmlPages.size(); i++)
		{
			String name  = this.htmlPages.get(i);
			if(name.contains(filename))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public void setProduct(MCProduct magazine)
	{
		this.product = magazine;
	}
	
	@Override
	public float getPageWidth (int position)
	{
		// Portrait shows one full-width page. Any other orientation shows two half-width pages
		// side by side.
		if(this.screenOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			return 1.0f;
		}
		else
		{
			return 0.5f; 
		}
	}

	@Override
	public Fragment getItem(int position) 
	{
		return loadPage(position);
	}
	
	private FullVersionPageFragment loadPage(int position) 
	{
		// Passed to the fragment as a file URL under the "url" key.
		String pageUrl = "file:///"+htmlPages.get(position);

		FullVersionPageFragment fragmentFullVersion = new FullVersionPageFragment();

		Bundle bundle = new Bundle();
		bundle.putString("url", pageUrl);
		fragmentFullVersion.setArguments(bundle);

		return fragmentFullVersion;
	}
	
	@Override
	public int getCount() 
	{
		return getHtmlPages().size();
	}

}
