/*
 * Shows a fixed sequence of nine help images full screen in an ImageSwitcher, paged with previous
 * and next buttons and closed by the middle button or by paging past the last image. onCreate
 * builds the switcher, loads the four slide animations and shows the first image. onClick moves
 * currentIndex, picks the animation pair for the direction, and keeps button visibility and the
 * next-button label in step with the index.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evnetia.android.bollywicket.R;

public class HelpActivity extends Activity implements View.OnClickListener {

	private ImageSwitcher imageSwitcher;
	private Button nextButton;
	private Button prevButton;
	private Button skipButton;
	
	private Animation slideInLeft;
	private Animation slideOutRight;
	private Animation slideInRight;
	private Animation slideOutLeft;
	
	/**
	 * The array order is the page order; currentIndex indexes it and is clamped back into
	 * 0..length-1 after each press.
	 */
	int imageIds[] = new int[]{ R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4,
								R.drawable.help_5, R.drawable.help_6, R.drawable.help_7, R.drawable.help_8,
								R.drawable.help_9 };
	
	int messageCount = imageIds.length;
	int currentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws when content
		// already exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.help);

		imageSwitcher = (ImageSwitcher) findViewById(R.id.help_imageswitcher);
		prevButton = (Button)findViewById(R.id.left_button);
		prevButton.setOnClickListener(this);
		// The first page is shown at start, so there is nothing to go back to yet.
		prevButton.setVisibility(View.INVISIBLE);
		
		skipButton = (Button)findViewById(R.id.middle_button);
		skipButton.setOnClickListener(this);
		
		nextButton = (Button)findViewById(R.id.right_button);
		nextButton.setOnClickListener(this);

		// The factory must be set before the first setImageResource, because the switcher builds
		// its two alternating child views from it.
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				myView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				return myView;
			}
		});

		slideInLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left);
		slideOutRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		slideInRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		slideOutLeft = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left);

		imageSwitcher.setImageResource(imageIds[currentIndex]);
	}

	@Override
	public void onClick(View view) {
		
		switch( view.getId() ){
		
		case R.id.left_button:
			// Decrements first, then checks; from index 0 the index would become -1, so it is
			// reset to 0 and the image is left unchanged.
			currentIndex--;
			if( currentIndex >= 0 ){
				imageSwitcher.setInAnimation(slideInLeft);
				imageSwitcher.setOutAnimation(slideOutRight);
				imageSwitcher.setImageResource(imageIds[currentIndex]);
			}
			else{
				currentIndex = 0;
			}
			// Any step back leaves a later page, so next is shown again and its label goes back
			// from done to next.
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText(R.string.label_next);
			if( currentIndex == 0 ){
				prevButton.setVisibility(View.INVISIBLE);
			}
			else{
				prevButton.setVisibility(View.VISIBLE);
			}
			break;
			
		case R.id.middle_button:
			finish();
			break;
			
		case R.id.right_button:
			// Example with nine images: from index 8 the index becomes 9, fails the bound check,
			// is clamped to 8 and the activity finishes.
			currentIndex++;
			if (currentIndex < imageIds.length) {
				imageSwitcher.setInAnimation(slideInRight);
				imageSwitcher.setOutAnimation(slideOutLeft);
				imageSwitcher.setImageResource(imageIds[currentIndex]);				
			}else {
				currentIndex = imageIds.length - 1;
				finish();
			}
			prevButton.setVisibility(View.VISIBLE);
			// On the last page the next button reads done, so the following press takes the finish
			// branch above.
			if( currentIndex == imageIds.length - 1 ){
				nextButton.setText(R.string.label_done);
			}
			else{
				nextButton.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
