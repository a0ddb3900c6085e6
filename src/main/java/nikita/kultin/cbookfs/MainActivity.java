/*
 * Shows bundled HTML pages in a WebView and keeps the reader's place across launches in the
 * "UserInfo" shared preferences. onCreate reopens the saved page, or the cover if the saved page
 * is the contents or contains "google". The page-finished callback stores each loaded URL and
 * reapplies the saved zoom steps. Each finger lift records the scroll offset as a fraction of
 * content height, and a one-shot timer 900 ms after start turns that fraction back into a pixel
 * offset. Tapping the cover, or choosing the menu item, opens the contents page.
 */
package nikita.kultin.cbookfs;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * Holds the single scheduled task that restores the scroll position; the task cancels the
	 * timer itself.
	 */
	Timer aTimer;
	TimerTask aTimerTask;
	
	protected WebView webView;
	/**
	 * URL of the current page, set in onCreate and in onPageFinished; the timer and the touch
	 * listener check it to tell the cover, the contents and chapters apart.
	 */
	private String page = "";
	/**
	 * Net zoom steps read from preferences: positive means that many zoomIn calls, negative means
	 * that many zoomOut calls.
	 */
	private int zoom = 0;
	private int yPos;
	private boolean mRestoringBookmark;

	/**
	 * Set false for the cover, the contents and a zero ratio, and set true when a page loads with
	 * a nonzero saved ratio.
	 */
	boolean isContent = true;
	float ratio_m = 0;
	boolean theEnd = false;
	/**
	 * When true, onPageFinished skips restoring the ratio and zoom, then clears the flag.
	 */
	boolean nextChap = false;
	
	/**
	 * Scroll offset divided by content height; for example 0.25 means a quarter of the way down
	 * the page.
	 */
	float ratio = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Microsoft Visual C++ 2010 - первые шаги");
		
		
		// однократный таймер: через 900 мс восстанавливаем сохранённую прокрутку
		aTimer = new Timer("Timer-777");
		aTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The only task has fired: cancelling ends the timer's thread.
				aTimer.cancel();
				// Views may only be changed on the UI thread, so the scroll is posted there from
				// the timer's thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							// The cover has no reading position to restore.
							if (page.indexOf("cover.html") != -1)
							{
								isContent = false;
							}
							else
							{

								// Every part of this class shares the "UserInfo" file.
								SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
	
	
								ratio = settings.getFloat("ratio", 0);
								
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
								{
									int contentHeight_1 = settings.getInt("contentHeight_1", 0);
									
								}
								else
								{
									int contentHeight_2 = settings.getInt("contentHeight_2", 0);
									
								}
								
								
								// The fraction is converted against the current content height,
								// for example 0.25 × 4000 = 1000 px, so the same relative place is
								// reached even if the height differs from when it was saved.
								int yPos = (int) (ratio * webView.getContentHeight());
								webView.scrollTo(0, yPos);
							}
						}
					});
				}
		}, 900);

		
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				TextView view1 = (TextView) findViewById(R.id.textView1); // ищем наш TextView по его идентификатора

				SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				
					
				// Every finished URL, including the contents and followed links, is saved so
				// onCreate can reopen it next launch.
				editor.putString("page", url);
				editor.commit();
				page = url;
				
				//--------------- востанавливаем положение ---------------------
				if (nextChap != true)
				{
					ratio = settings.getFloat("ratio",0);
					editor.putFloat("ratio", ratio);
					editor.commit();
					
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						int contentHeight_1 = settings.getInt("contentHeight_1",0);
						
					}
					else
					{
						int contentHeight_2 = settings.getInt("contentHeight_2",0);
						
					}
					
					// Zero is both the default and what the touch listener writes on the contents
					// page, so it means "not inside a chapter".
					if (ratio != 0) // не в содержании
					{
						if (isContent) {
						}
						else
						{
						isContent = true;
						}
					}
					else
					{
						isContent = false;
					}
					
					// For example, a stored zoom of -2 makes the first loop run twice, calling
					// zoomOut twice.
					zoom = settings.getInt("zoom",0);
					if (zoom < 0)
					{
						for (int i = zoom; i < 0; i++)
						{
							webView.zoomOut();
						}
					}
					if (zoom > 0)
					{
						for (int i = zoom; i > 0; i--)
						{
							webView.zoomIn();
						}
					}
				}
				else // если переход на следующий файл
				{
					
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						int contentHeight_1 = settings.getInt("contentHeight_1",webView.getContentHeight());
						
					}
					else
					{
						int contentHeight_2 = settings.getInt("contentHeight_2",webView.getContentHeight());
						
					}
					editor.commit();
					// Cleared so the next page load takes the restoring branch again.
					nextChap = false;
				}
			}
		});
		// ------------------------------ сохранение страницы -------------------------
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// параметр по умолчанию тоже будет "file:///android_asset/cover.html"
		page = settings.getString("page", "file:///android_asset/cover.html");
		int pos;
		pos = page.indexOf("toc.html");// не в сохраненой странице
		int pos_google;
		pos_google = page.indexOf("google");// не в поиске
		// For example, a saved chapter URL is reopened, while a saved contents URL or a "google"
		// URL falls back to the cover.
		if (pos == -1 && pos_google == -1) {
			isContent = true;
			// ---------------------------------------------------------------------------
			
		}
		else
		{
			isContent = false;
			page = "file:///android_asset/cover.html";
		}
		
		
		webView.loadUrl(page);

		webView.setOnTouchListener(webViewListener);
	}

	private TextView.OnClickListener mCorkyListener = new TextView.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView view1 = (TextView) findViewById(R.id.textView1); // ищем наш TextView по его идентификатора
			view1.setText("Привет, Вася! Нажми меня!");
		}
	};

	private TextView.OnClickListener textView1Listener = new TextView.OnClickListener() {
		@Override
		public void onClick(View v) {

			TextView view1 = (TextView) findViewById(R.id.textView1); // ищем наш TextView по его идентификатора

			view1.setText("Нажми кнопку!");

			view1.setTextColor(Color.RED);
		}
	};
	
	
	
	
	
	
	// --------------- слушатель на webView ------------------
	
	private View.OnTouchListener webViewListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			SharedPreferences settings;
			SharedPreferences.Editor editor;
			switch (action) {
			// Only the finger lift is handled, so the position is recorded once a scroll or tap
			// ends.
			case MotionEvent.ACTION_UP:
				
				int p;
				
				p = page.indexOf("cover.html");

				if (p != -1)
				{
					// Any tap on the cover leads to the contents.
					webView.loadUrl("file:///android_asset/toc.html");
				}
				else
				{
					
					
					settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
					p = page.indexOf("toc.html");
	
					if (p == -1)
					{
						yPos = webView.getScrollY();
						// Both operands are cast to float so the division is not integer division;
						// for example, a scrollY of 1200 over a content height of 4800 stores 0.25
						// instead of 0.
						float ratio1 = (float)webView.getScrollY() / (float)webView.getContentHeight();
	
							SharedPreferences.Editor editor1 = settings.edit();
							editor1.putFloat("ratio", ratio1);
	
							int contentHeight = webView.getContentHeight();
							
							// A view wider than it is tall is treated as landscape and stored
							// under "contentHeight_1", otherwise under "contentHeight_2", the same
							// split used when reading these keys.
							if ( webView.getWidth() > webView.getHeight() ) 
							{
								editor1.putInt("contentHeight_1", contentHeight);
							 }
							 else
							 {
								editor1.putInt("contentHeight_2", contentHeight);
							 }
	
							editor1.commit();

						
						TextView view1 = (TextView) findViewById(R.id.textView1); // ищем наш TextView по его идентификатора
					    
					}
					else
					{
						// On the contents page the ratio is reset to 0, which onPageFinished reads
						// as not being in a chapter.
						editor = settings.edit();
						editor.putFloat("ratio", 0);
						editor.commit();
					}
				}							 
			}
			// Returning false leaves the event to the WebView, so scrolling and link taps still
			// work.
			return false;
		}
	};
	
	
	
	// -----------------------
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// return to TOC
		if (id == R.id.action_settings) {
			// This menu item returns to the contents page and marks the reader as out of a
			// chapter.
			isContent = false;
			webView.loadUrl("file:///android_asset/toc.html");	
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	
	/**
	 * Hides the action bar in landscape and shows it in portrait; any other orientation leaves its
	 * visibility unchanged, though the title is still replaced.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Привет, Вася!");
	
		 //Checks the orientation of the screen
		    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		    {
		    	actionBar.hide();
		    } 
		    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		    {
				actionBar.show();
		    }
         
		 super.onConfigurationChanged(newConfig);       
	      		
		
	}
	
	   /**
	    * The reading position lives in shared preferences rather than the bundle, so both state
	    * hooks only call the superclass.
	    */
	   @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }

	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	            super.onRestoreInstanceState(savedInstanceState);

	    }

}
