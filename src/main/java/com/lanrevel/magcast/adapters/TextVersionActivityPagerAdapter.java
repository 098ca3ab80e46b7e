/*
 * Builds one FullVersionPageFragment per article, passing the article's page as a file URL, and
 * finds an article's position by its page file name. setArticlesList must be called before the
 * pager asks for the count or for pages.
 */
package com.lanrevel.magcast.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanrevel.magcast.entities.Article;
import com.lanrevel.magcast.views.FullVersionPageFragment;

import java.util.ArrayList;

/**
 * Pages of the text version: one page fragment per article.
 */
public class TextVersionActivityPagerAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<Article> articlesList;

	public TextVersionActivityPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	public void setArticlesList(ArrayList<Article> articlesList)
	{
		this.articlesList = articlesList;
	}

	/**
	 * Index of the first article whose page path contains the given name, -1 if none does.
	 */
	public int getPageIndexWithFilename(String filename)
	{
		// The first match wins and the check is a substring test, so "page1" matches a
		// "page10.html" that comes earlier.
		for (int i = 0; i < this.articlesList.size(); i++)
		{
			if (this.articlesList.get(i).getPagePath().contains(filename))
			{
				return i;
			}
		}

		return -1;
	}

	@Override
	public Fragment getItem(int position)
	{
		FullVersionPageFragment fragment = new FullVersionPageFragment();

		Bundle bundle = new Bundle();
		bundle.putString("url", "file:///" + this.articlesList.get(position).getPagePath());
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public int getCount()
	{
		return this.articlesList.size();
	}
}
