/*
 * Shows a publication's text version as swipeable article pages beside a column of thumbnails. If
 * the base class supplied a product, it reads articles.xml from the publication's textVersion
 * folder and builds one Article and one thumbnail per article element. The articles go to a pager
 * adapter, and the page index stored in shared preferences is restored. Page changes pass the
 * index to the base class and move the thumbnail highlight. The font size is kept in the same
 * preferences, and every change is broadcast locally as FONT_SIZE_CHANGED.
 */
package com.lanrevel.magcast.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.adapters.TextVersionActivityPagerAdapter;
import com.lanrevel.magcast.entities.Article;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCXmlParser;
import com.lanrevel.magcast.views.TextVersionThumbnailView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TextVersionActivity extends BasePreviewActivity {

	private LinearLayout thumbnailsView;
	protected ScrollView thumbnailsContainerViewScrollView;
	private TextVersionActivityPagerAdapter pagerAdapter;

	private Button increaseFontButton;
	private Button decreaseFontButton;

	private ArrayList<Article> articlesList;
	private ArrayList<TextVersionThumbnailView> thumbnailsViewsList;

	/**
	 * Sizes run from 100 to 200 in steps of 20, giving six values: 100, 120, 140, 160, 180 and
	 * 200. MIN_FONT_SIZE is also the default when nothing is stored.
	 */
	private final int MIN_FONT_SIZE = 100;
	private final int MAX_FONT_SIZE = 200;
	private final int FONT_SIZE_CHANGE_STEP = 20;

	/**
	 * Created during construction and used to delay the thumbnail re-highlight after a long click.
	 */
	private Handler scrollHandler = new Handler();

	private LocalBroadcastManager broadCastManager;
	/**
	 * Action of the local broadcast sent after each saved font-size change.
	 */
	public static final String FONT_SIZE_CHANGED = "TextVersionFontSizeChanged";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_version_view_activity);

		this.broadCastManager = LocalBroadcastManager.getInstance(this);

		// Views are only wired when a product is present; without one the inflated layout is left
		// as is.
		if (this.product != null){
			this.loadViewComponents();
		}
	}

	/**
	 * Asks the adapter for the page index; -1 means the file is not among the pages, so an error
	 * dialog is shown instead of moving.
	 */
	public void goToPageWithFilename(String name){
		int index = this.pagerAdapter.getPageIndexWithFilename(name);
		if (index != -1){
			this.goToPageWithIndex(index);
		} else {
			MCAlertDialog.showErrorWithText(this.getString(R.string.page_not_available), this);
		}
	}

	private void goToPageWithIndex(int index){
		this.contentView.setCurrentItem(index);
	}

	@Override
	protected  void loadViewComponents(){
		super.loadViewComponents();
		this.thumbnailsView = this.findViewById(R.id.thumbnailsView);
		thumbnailsContainerViewScrollView = this.findViewById(R.id.thumbnailsContainerViewScrollView);

		// The thumbnails container must already be found here, because prepareContentView leads to
		// getArticles, which adds thumbnails to it.
		this.prepareTopBarButtons();
		this.prepareContentView();
	}

	private void prepareTopBarButtons() {

		Button doneButton = this.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button printButton = findViewById(R.id.printButton);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Button shareButton = findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Button textVersionButton = findViewById(R.id.textVersionButton);
		// For display type 1 the switch button is hidden. Otherwise it requests display type 0
		// through enableSwitchToDisplayType and closes this screen.
		if (this.product.getDisplayType() == 1) {
			textVersionButton.setVisibility(View.GONE);
		} else {
			textVersionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enableSwitchToDisplayType(0);
					finish();
				}
			});
		}

		this.increaseFontButton = this.findViewById(R.id.increaseFontButton);
		this.increaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontsize = TextVersionActivity.this.getCurrentFontSize();
				// From 180 one click gives 200; at 200 the guard stops any further change.
				if (fontsize < TextVersionActivity.this.MAX_FONT_SIZE){
					fontsize = fontsize + TextVersionActivity.this.FONT_SIZE_CHANGE_STEP;
					TextVersionActivity.this.setCurrentFontSize(fontsize);
					updateFontsControls();
				}
			}
		});

		this.decreaseFontButton = this.findViewById(R.id.decreaseFontButton);
		this.decreaseFontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int fontsize = TextVersionActivity.this.getCurrentFontSize();
				// Mirrors the upper bound: at 100 a click changes nothing.
				if (fontsize > TextVersionActivity.this.MIN_FONT_SIZE){
					fontsize = fontsize - TextVersionActivity.this.FONT_SIZE_CHANGE_STEP;
					TextVersionActivity.this.setCurrentFontSize(fontsize);
					updateFontsControls();
				}
			}
		});

	}

	/**
	 * Each button is disabled only when the size sits exactly on its bound.
	 */
	private void updateFontsControls(){
		int fontSize = this.getCurrentFontSize();
		this.increaseFontButton.setEnabled(fontSize != this.MAX_FONT_SIZE);
		this.decreaseFontButton.setEnabled(fontSize != this.MIN_FONT_SIZE);
	}

	private  void prepareContentView(){
		this.preparePagerAdapter();

		this.contentView = this.findViewById(R.id.contentView);
		// Keeps up to three pages on each side of the current one alive.
		this.contentView.setOffscreenPageLimit(3);
		this.contentView.setAdapter(pagerAdapter);
		this.contentView.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				TextVersionActivity.this.setCurrentPageIndex(index);
				TextVersionActivity.this.displayThumbnailSelected(index);
			}

		});

		// The key comes from getCurrentPageIndexFieldName, which appends "textVersion", so this
		// index is stored apart from the base key. It defaults to page 0.
		SharedPreferences preferences = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		int currentPage = preferences.getInt(this.getCurrentPageIndexFieldName(), 0);
		this.goToPageWithIndex(currentPage);
		this.displayThumbnailSelected(currentPage);
	}

	/**
	 * Deselects every thumbnail, selects the requested one, then scrolls so the thumbnail before
	 * it sits at the top, leaving one item of context above. Index 0 leaves the scroll position
	 * unchanged.
	 */
	private void displayThumbnailSelected(int thumbnailIndex){
		// No thumbnail for the page when the articles file could not be read whole.
		if (thumbnailIndex >= this.thumbnailsViewsList.size()) {
			return;
		}
		for(TextVersionThumbnailView thumbnailsView: this.thumbnailsViewsList) {
			thumbnailsView.deselect();
		}
		TextVersionThumbnailView selectedThumbnailsView = this.thumbnailsViewsList.get(thumbnailIndex);
		selectedThumbnailsView.select();
		if (thumbnailIndex > 0) {
			int scrollY = this.thumbnailsViewsList.get(thumbnailIndex - 1).getTop();
			this.thumbnailsContainerViewScrollView.setScrollY(scrollY);
		}
	}

	private void preparePagerAdapter(){
		// Must run before the adapter is built so the adapter receives the filled list.
		this.getArticles();
		pagerAdapter = new TextVersionActivityPagerAdapter(getSupportFragmentManager());
		pagerAdapter.setArticlesList(this.articlesList);
	}

	private void getArticles(){
		// Both lists are rebuilt together so they stay index-aligned: article i, thumbnail i and
		// pager page i match.
		this.articlesList = new ArrayList<Article>();
		this.thumbnailsViewsList = new ArrayList<TextVersionThumbnailView>();

		String contentDirectoryPath = this.getContentDirectoryPath();
		String articlesFilePath =  contentDirectoryPath + "/articles.xml";

		File articlesFile = new File(articlesFilePath);
		try (FileInputStream fileinputstream = new FileInputStream(articlesFile)) {
			XmlPullParser parser = Xml.newPullParser();

			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fileinputstream, null);
			parser.nextTag();

			// If the root element is not articles, an XmlPullParserException is thrown and caught
			// below, leaving both lists empty and hasThumbnailsView unset.
			parser.require(XmlPullParser.START_TAG, null, "articles");

			MCXmlParser xmlParser = new MCXmlParser();

			int pageNumber = 1;

			// Walks the direct children of articles until its end tag and skips non-tag events
			// such as whitespace. The Article constructor and skip must each leave the parser on
			// the end tag of the element they consumed; otherwise an inner end tag would stop this
			// loop early.
			while (parser.next() != XmlPullParser.END_TAG) {

				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				if (parser.getName().equals("article")) {
					// Page files are numbered from 1 and zero-padded to three digits: the first
					// article maps to page001.html and the twelfth to page012.html.
					String pagePath = contentDirectoryPath + String.format("/page%03d.html", pageNumber);
					Article article = new Article(parser, pagePath);
					this.articlesList.add(article);

					//Prepare thumbnail
					TextVersionThumbnailView newThumbnail = new TextVersionThumbnailView(article, this);
					this.thumbnailsView.addView(newThumbnail);
					// The zero-based pager index, so page number 1 maps to index 0.
					final int currentArticleIndex = pageNumber - 1;
					newThumbnail.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							goToPageWithIndex(currentArticleIndex);
							hideBars();
						}
					});

					this.thumbnailsViewsList.add(newThumbnail);

					pageNumber++;
				} else {
					xmlParser.skip(parser);
				}

			}

			// Reached only when the whole file parsed without an exception.
			this.hasThumbnailsView = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the textVersion path inside a subdirectory of the product's destination. If there
	 * are several subdirectories, the last one in listFiles order wins, and that order is not
	 * defined. It returns null if there is none.
	 */
	private String getContentDirectoryPath(){
		String publicationPath = this.product.getDestinationPath();
		File publicationDirectory = new File(publicationPath);
		File[] contentDirectories = publicationDirectory.listFiles();
		String contentDirectoryPath = null;
		for(File currentFile : contentDirectories){
			if (currentFile.isDirectory()){
				contentDirectoryPath = currentFile.getAbsolutePath() + "/textVersion";
			}
		}
		return contentDirectoryPath;
	}

	protected String getCurrentPageIndexFieldName(){
		return super.getCurrentPageIndexFieldName() + "textVersion";
	}

	public void onLongClick(){
		super.onLongClick();

		// Re-highlights the current page's thumbnail one second after the base class handles the
		// long click.
		scrollHandler.postDelayed(new Runnable() {
			public void run() {
				TextVersionActivity.this.displayThumbnailSelected(TextVersionActivity.this.getCurrentPageIndex());
			}
		}, 1000);
	}

	public int getCurrentFontSize(){
		SharedPreferences sp = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Defaults to MIN_FONT_SIZE (100) when no size has been stored under this key.
		return sp.getInt(this.getCurrentPageIndexFieldName() + "textVersionFontSize", MIN_FONT_SIZE);
	}

	private void setCurrentFontSize(int fontSize){
		SharedPreferences sp = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(this.getCurrentPageIndexFieldName() + "textVersionFontSize", fontSize);
		// commit writes synchronously, so the new size is stored before any receiver of the
		// broadcast reads it back.
		spEditor.commit();
		Intent intent = new Intent(FONT_SIZE_CHANGED);
		this.broadCastManager.sendBroadcast(intent);
	}

}
