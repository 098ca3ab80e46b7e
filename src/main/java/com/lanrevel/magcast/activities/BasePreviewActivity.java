/*
 * Base for issue preview screens. onCreate resolves the MCProduct from the "issueNo" intent extra,
 * falls back to the number last saved in this activity's preferences, and closes the screen when
 * no product is found. Subclasses call loadViewComponents after inflating a layout that holds the
 * top bar and thumbnail container, then report page changes through setCurrentPageIndex, which
 * saves the index per issue and logs analytics. dispatchTouchEvent turns a steady 700 ms
 * single-finger press into onLongClick, which toggles the bars. Lifecycle and key callbacks are
 * forwarded to one PlayWebViewVideoHelper.
 */
package com.lanrevel.magcast.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCServicesHelper;
import com.lanrevel.magcast.helpers.PlayWebViewVideoHelper;
import com.lanrevel.magcast.models.MCProduct;

import org.json.JSONException;

public abstract class BasePreviewActivity extends FragmentActivity {

	public static final int RESULT_CODE = 10000;

	protected ViewPager contentView;
	protected MCProduct product;

	protected View thumbnailsContainerView;
	protected boolean hasThumbnailsView;
	
	private RelativeLayout topBar;
	
//  Stuff to prevent long click when scrolling
	private float startXPoint;
	private float startYPoint;
	/**
	 * Finger travel in pixels beyond which a pending long press is cancelled, so a scroll is not
	 * taken for a hold.
	 */
	private static final double ignoreMoveDistance = 10; 	
	
    /**
     * Built with no Looper argument, so it uses the creating thread's Looper and runs mLongPressed
     * on the UI thread.
     */
    final Handler handler= new Handler();

    Runnable mLongPressed = new Runnable() {

        public void run() {
        	onLongClick();			
        }
    };
    
    
    //  Current page index
	private int currentPageIndex;

    private PlayWebViewVideoHelper playVideoHelper; 
    
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		
		Bundle extras = getIntent().getExtras();
		// A null extras bundle throws NullPointerException here; the catch then retries with the
		// issue number stored under "issueNo" by an earlier run of this activity.
		try {			
			String issueNo = extras.getString("issueNo");
			if(issueNo !=null){						
				product = MCPublisher.sharedPublisher(this).issueWithIssueNo(issueNo);
			}else
			{
				 finish(); 		
			}
		} catch (NullPointerException e) {
			
			StackTraceElement st[] = e.getStackTrace();
			for(StackTraceElement el : st){
				Log.e("PreviewActivity exc",el.toString());
			}
			String issueNo = settings.getString("issueNo", "");
			Log.d("app", "No issue no activity is exception "+issueNo);
			if(issueNo.length() !=0){						
				product = MCPublisher.sharedPublisher(this).issueWithIssueNo(issueNo);
			}else
			{
				 finish(); 		
			}
		}
		
		// Saving the issue number lets the fallback above reopen the same issue when the activity
		// is recreated without extras.
		if(product!=null)
			//save the product id for future use
		{
			SharedPreferences.Editor editor = settings.edit();
		    editor.putString("issueNo", product.getIssueNo());
		    editor.apply();
		    
		}else {
		//the product is null, cannot display
			finish();
		}
		
		playVideoHelper = new PlayWebViewVideoHelper();
	}

	
	
	/**
	 * Must run after the subclass sets a content view containing both views; onLongClick, hideBars
	 * and showBars rely on topBar being assigned here.
	 */
	protected void loadViewComponents() {
		thumbnailsContainerView = findViewById(R.id.thumbnailsContainerView);
    	topBar = findViewById(R.id.topBar);
    	
    	topBar.setVisibility(View.GONE);
	    thumbnailsContainerView.setVisibility(View.GONE);
	}

	

	/**
	 * When enableSwitchToDisplayType was called, the caller receives the requested display type
	 * and the current issue number with RESULT_OK.
	 */
	@Override
	public void finish() {
		//Check if the activity should switch the display type manually
		if(switchDisplayType){
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("displayType", switchToDisplayType);
			returnIntent.putExtra("issueNo", product.getIssueNo());
			setResult(RESULT_OK,returnIntent);
		}
		
		super.finish();
	}
	
	
	// Force activity to switch to another display type when it finishes
    boolean switchDisplayType;
    int switchToDisplayType;
    
    protected void enableSwitchToDisplayType(int displayType){
    	switchDisplayType = true;
    	switchToDisplayType = displayType;
    }
    
	
	public abstract void goToPageWithFilename( String filename );
	
	public int getCurrentPageIndex() {
		return this.currentPageIndex;
	}
	public void setCurrentPageIndex( int currentPageIndex ) {
		this.currentPageIndex = currentPageIndex;
		
		// At page index 15, and only when MCPublisher reports a branch user code, an extra event
		// is sent; a JSONException is only printed.
		if (currentPageIndex == 15 && MCPublisher.sharedPublisher(this).isHasBranchUserCode(this))
		{
		    Log.i("~~~", "setCurrentPageIndex: PAGE 15 LOG~~~ ");
		    try {
                HttpRequestHelper.logEventWithEventCode("android_app_page_15_read", this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
		
		
		// Write current page index to cache
		SharedPreferences prefs = this.getSharedPreferences("MyPreferences", MODE_PRIVATE);
		// The key joins the issue number, e.g. "currentPageIndex" + "42" gives
		// "currentPageIndex42", so each issue keeps its own last page; with no product the key is
		// empty.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(this.getCurrentPageIndexFieldName(), currentPageIndex);
		editor.apply();
		
		//Log analytics event
			String eventName = "Issue "+product.getIssueNo()+" - Page "+currentPageIndex; 
		   // The event name has the form "Issue 42 - Page 3".
		   MCAnalyticsHelper.logEvent(eventName, false, this);


	}
	
	protected String getCurrentPageIndexFieldName() {
		return product != null ? ("currentPageIndex" + product.getIssueNo()) : "";
	}
	


    public MCProduct getProduct() {
        return this.product;
    }

    public PlayWebViewVideoHelper getPlayVideoHelper() {
    	return this.playVideoHelper;
    }




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.d("activity", "On activity request Subscription activity "+requestCode+" "+resultCode);
		
		if(requestCode == 1001){
			
				Log.d("purchase","REceived purchase result");
			
		}
	}



    
    @Override 
    protected void onDestroy(){
    	super.onDestroy();

    	getPlayVideoHelper().onDestroy();
    	Log.d("activity", "Subscription activity destroy");
    }
    

    @Override
    public void onPause(){
       super.onPause();

       getPlayVideoHelper().onPause();
    }
    
    @Override
    public void onResume(){    	
      super.onResume(); 

      MCServicesHelper.getInstance().updateContextForServices(this);

      getPlayVideoHelper().onResume();
    }
    
    @Override
    public void onStop(){
       super.onStop();
       
       getPlayVideoHelper().onStop();
    }     

   @Override
   public boolean onKeyDown( int keyCode, KeyEvent event ) {
	     // The video helper handles key presses first; when it reports one handled, default key
	     // handling is skipped.
	     if( getPlayVideoHelper().onKeyDown( keyCode, event ) ) {
	    	 return true;
	     }

	     return super.onKeyDown( keyCode, event );
   }	 


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
    }
 
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
            // Save UI state changes to the savedInstanceState.
            // This bundle will be passed to onCreate if the process is
            // killed and restarted.
            super.onSaveInstanceState(savedInstanceState);
            // Uses the same "issueNo" key that onCreate reads from the intent extras.
            savedInstanceState.putString("issueNo", product.getIssueNo());
    }
 

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		 // Get the action that was done on this touch event
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		{
			// Only single-finger presses arm the timer and record the start point that ACTION_MOVE
			// measures from.
			if(ev.getPointerCount()==1){
				 handler.postDelayed(mLongPressed, 700);
				 startXPoint = ev.getX(); 
				 startYPoint = ev.getY(); 
			}		         
		}
		break;
		case MotionEvent.ACTION_UP:
		{
			//Remove the handler on release
			handler.removeCallbacks(mLongPressed);
		}		         
		break;
		case MotionEvent.ACTION_MOVE:
		{
			float deltaX = startXPoint-ev.getX();
			float deltaY = startYPoint-ev.getY();
			    
			// A move of 6 px across and 8 px down gives 10, which equals ignoreMoveDistance and
			// keeps the long press; any distance above 10 cancels it.
			double distance = Math.sqrt(deltaX*deltaX+deltaY*deltaY);
			if(distance>ignoreMoveDistance){
				handler.removeCallbacks(mLongPressed);
			}


		} 
		break;
		}
		// Every event is passed on, so long-press detection never blocks scrolling or taps on
		// child views.
		return super.dispatchTouchEvent(ev);

	}
	
	public void onLongClick(){
		FrameLayout videoContainerView = findViewById(R.id.videoPresentationContainer);

		// While the video presentation container is showing, a long press does nothing.
		if(videoContainerView.getVisibility() == View.VISIBLE)
		{
			return;
		}
		
		if(topBar.getVisibility() == View.VISIBLE)
		{
			hideBars();
		}
		else {
			showBars();
		}
	}
	
	
	protected void hideBars(){
		thumbnailsContainerView.setVisibility(View.GONE);	
		topBar.setVisibility(View.GONE);
	}

	protected void showBars(){
		// The thumbnail strip appears only when the subclass set hasThumbnailsView; the top bar
		// appears in every case.
		if(hasThumbnailsView)
		{
			thumbnailsContainerView.setVisibility(View.VISIBLE);	
		}
		
		topBar.setVisibility(View.VISIBLE);
	}
    
}
