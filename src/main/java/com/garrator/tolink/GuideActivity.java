/*
 * One-page introduction shown in a ViewPager, with a row of dot indicators built to match the page
 * count. onCreate inflates the pages and the container and creates one indicator per page. It then
 * attaches GuidePageAdapter and GuidePageChangeListener, which both work from the pageViews and
 * imageViews lists built there. The close button on the first page records in my_pref that the
 * guide has run, opens Welcome with guide_over set to "1", and finishes this activity.
 */
package com.garrator.tolink;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class GuideActivity extends Activity {
    private ViewGroup viewPics;
    private ViewGroup viewPoints;
    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private ImageView imageView;
    private ImageView[] imageViews;
    private static final String SHAREDPREFERENCES_NAME = "my_pref";
    private static final String KEY_GUIDE_ACTIVITY = "guide_activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();

        pageViews = new ArrayList<>();
        pageViews.add(inflater.inflate(R.layout.viewpager_page2, null));

        // One indicator per page, indexed like pageViews, so onPageSelected can use the page
        // position directly.
        imageViews = new ImageView[pageViews.size()];

        viewPics = (ViewGroup) inflater.inflate(R.layout.activity_guide, null);
        viewPoints = (ViewGroup) viewPics.findViewById(R.id.viewGroup);
        viewPager = (ViewPager) viewPics.findViewById(R.id.guidePages);

        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(this);
            // Each dot is 20 by 20 px with 20 px of left and right padding. The first dot starts
            // focused because the pager opens on page 0.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            imageView.setPadding(20, 0, 20, 0);
            imageViews[i] = imageView;
            viewPoints.addView(imageView);
            if (i == 0) {
                imageViews[i].setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                imageViews[i].setBackgroundResource(R.mipmap.page_indicator);
            }
        }

        // The whole inflated activity_guide tree, with the dots already added, becomes the content
        // view.
        setContentView(viewPics);

        viewPager.setAdapter(new GuidePageAdapter());
        viewPager.setOnPageChangeListener(new GuidePageChangeListener());
    }

    class GuidePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

    	@Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the page view itself, so an identity check is enough to
            // match a page to its key.
            return v == obj;
        }

    	@Override
        public int getItemPosition(Object object) {
                return super.getItemPosition(object);
        }

    	/**
    	 * Removes the page by position from the same list instantiateItem added it from.
    	 */
    	@Override
        public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
        }

    	@Override
        public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageViews.get(position));
                // Only page 0 carries the introduction text and the close button, looked up in the
                // container after the page is added.
                if(position==0){
                	TextView t = (TextView) container.findViewById(R.id.introduction_text);
                	t.setText("您好，\n歡迎您下載使用本程式 GarraTor 記帳家。\n\n本程式為雲端記帳的應用程式，我們透過在雲端網站(www.ledger-cloud.example)的服務，您可以在電腦上透過瀏覽器記帳，也可以在本程式上離線記帳，連線時都將儲存於雲端網站上，將協助您隨時隨地的記帳。\n\n為了記錄屬於您的帳目，需要您的簡單註冊一下，而且是免費的。\n\n如果您已經是UrMoney的會員，只要輸入您的登入帳號，就可以馬上使用了。");
                    Button btn_close = (Button) container.findViewById(R.id.btn_close_guide);
                    btn_close.setOnClickListener(Button_OnClickListener);
                    
                }
                return pageViews.get(position);
        }

    	@Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

    	/**
    	 * Returning null saves no pager state, and restoreState ignores whatever it is given.
    	 */
    	@Override
        public Parcelable saveState() {
                return null;
        }

    	@Override
        public void startUpdate(View arg0) {
        }

    	@Override
        public void finishUpdate(View arg0) {
        }
    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

    	@Override
        public void onPageScrollStateChanged(int arg0) {
        }

    	@Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

    	@Override
        public void onPageSelected(int position) {
            // Marks the selected dot focused and every other dot plain. For example, selecting
            // page 1 of three pages leaves dots 0 and 2 plain.
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[position].setBackgroundResource(R.mipmap.page_indicator_focused);

                if (position != i) {
                    imageViews[i].setBackgroundResource(R.mipmap.page_indicator);
                }
            }
        }
    }
    private final View.OnClickListener Button_OnClickListener = new View.OnClickListener() {
    	// Click action
    	
    	public void onClick(View view) {
				// Stores the guide flag, then starts Welcome with guide_over "1" in its extras.
				// finish() removes this screen so back navigation does not return to it.
				setGuided();
				Bundle bundle = new Bundle(); 
				
				bundle.putString("guide_over", "1");
				
				Intent intent = new Intent();
				
				intent.putExtras(bundle);
				
				intent.setClass(GuideActivity.this,Welcome.class);
    		
				startActivity(intent);
				finish();
		}
    
		
	};
		/**
		 * Writes "false" under guide_activity in my_pref. apply() updates the in-memory values at
		 * once and writes to disk in the background.
		 */
		private void setGuided() {
			SharedPreferences sharedPreferences = getSharedPreferences(
					SHAREDPREFERENCES_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString( KEY_GUIDE_ACTIVITY, "false");
	       	editor.apply();
	}

}
