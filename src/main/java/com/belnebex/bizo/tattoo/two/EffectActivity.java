/*
 * Screen that lays an effect image over the user's photo and lets them rotate, fade, save, share
 * or move on to scanning. Image loading and saving run as tasks through the inherited task
 * manager, and onTaskComplete picks the next step from the kind of task that finished. For a save,
 * it also uses the mode field that the button last set. Banner and interstitial ads are created in
 * onCreate and follow the activity's lifecycle.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class EffectActivity extends PicsActivity {

	public static enum Mode {
		NEXT,
		SAVE,
		SHARE
	}

	private EffectView effectView;
	private ImageView rotateLeftButton;
	private ImageView rotateRightButton;
	private VerticalSeekBar transparencySeekBar;

	private ImageButton picsButton;
	private ImageButton saveButton;
	private ImageButton shareButton;
	private ImageButton backButton;
	private ImageButton nextButton;
	/**
	 * Set by the save, share and next buttons just before a save starts, and read when the save
	 * task completes to choose what happens next.
	 */
	private Mode mode;

	private static int SCAN_REQUEST_CODE = 13112342;
	private static final String AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
	private static final String MY_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	private AdView adView;
	private InterstitialAd interstitial;

	private int czyReklama = 0;

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	/**
	 * Hides the buy-all button after a purchase or restore, once the superclass has handled it.
	 */
	protected void onSuccessfulPurchase(boolean wasRestore) {
		super.onSuccessfulPurchase(wasRestore);

		if (buyAllButton != null) {
			buyAllButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPicClicked(Thumbnail pic, boolean owned) {
		if (owned) {
			((TattooApp) getApplication()).saveLoadable();
			loadImages(pic);
		}
	}

	@Override
	protected List<ThumbnailCategory> getThumbnailCategories() {
		return Consts.getEffectCategories();
	}

	private void saveImage() {
		currentTask = new SaveImageTask(getApplicationContext(), effectView);
		taskManager.startTask(currentTask);
	}

	private void shareImage(Uri nakedUri) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, nakedUri);
		startActivity(Intent.createChooser(sharingIntent, "Share image using"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_REQUEST_CODE) {
			if (getDressedBitmap() == null) {
				Loadable loadable = ((TattooApp) getApplication()).getLoadable();
				loadInitialBitmap(((InitialPicture) loadable).getUri());
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onTaskComplete(TaskResult taskResult) {
		super.onTaskComplete(taskResult);

		if (currentTask instanceof LoadImageTask) {
			if (taskResult.isSuccessful()) {
				initEffectView(taskResult);
			}
		} else if (currentTask instanceof SaveImageTask) {
			if (taskResult.isSuccessful()) {
				effectView.setSaveState(true);
				TattooApp app = (TattooApp) getApplication();

				if (mode == Mode.SHARE) {
					shareImage(app.getNakedUri());
				} else if (mode == Mode.SAVE) {
					Toast.makeText(this, "Images successfully saved", Toast.LENGTH_SHORT).show();
				} else if (mode == Mode.NEXT) {
					app.saveLoadable();
					Intent intent = new Intent(this, ScanActivity.class);
					startActivityForResult(intent, SCAN_REQUEST_CODE);
				}
			}
		}
	}

	/**
	 * The base bitmap is replaced only when it differs, so the fit matrix is not recomputed for
	 * the same photo. The overlay defaults to the p1 drawable and is taken from the task result
	 * only when a result exists and the loadable is a Picture.
	 */
	private void initEffectView(TaskResult taskResult) {
		if (effectView.getBaseBitmap() != getDressedBitmap()) {
			effectView.setBaseBitmap(getDressedBitmap());
		}

		Bitmap resultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.p1);
		Loadable loadable = ((TattooApp) getApplication()).getLoadable();
		if (loadable instanceof Picture) {
			if (taskResult != null) {
				resultBitmap = ((Picture) loadable).getLoadedImage(taskResult);
				((TattooApp) getApplication()).restoreLoadable();
			}
		}

		effectView.setImageBitmap(resultBitmap);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// effectView is looked up before super.onCreate, so the field is already assigned while
		// the superclass sets up.
		setContentView(R.layout.effect_activity);
		effectView = (EffectView) findViewById(R.id.effect_image);
		super.onCreate(savedInstanceState);

		// The interstitial is requested only on a fresh start, not when the activity is recreated
		// with saved state.
		if (savedInstanceState == null) {
			createAndShowInterstitialAd();
		}

		// With a null result, the view gets the photo plus the default p1 overlay.
		initEffectView(null);

		rotateLeftButton = (ImageView) findViewById(R.id.effect_rotate_left);
		rotateRightButton = (ImageView) findViewById(R.id.effect_rotate_right);
		transparencySeekBar = (VerticalSeekBar) findViewById(R.id.effect_transparency);
		picsButton = (ImageButton) findViewById(R.id.effect_pics);
		saveButton = (ImageButton) findViewById(R.id.effect_save);
		shareButton = (ImageButton) findViewById(R.id.effect_share);
		nextButton = (ImageButton) findViewById(R.id.effect_next);

		rotateLeftButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effectView.rotateLeft();
			}
		});

		rotateRightButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				effectView.rotateRight();
			}
		});

		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Seek bar progress 0 to 100 maps to a transparency of 0 to 1.
				effectView.setTransparency(progress / 100f);
			}
		});
		// The listener is already attached, so this call reaches the view. With 80,
		// setTransparency(0.8) gives alpha 204.
		transparencySeekBar.setProgress(80);
		effectView.setSaturation(1);

		picsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showPicsDialog();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode = Mode.SAVE;
				saveImage();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode = Mode.SHARE;
				saveImage();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mode = Mode.NEXT;
				saveImage();
			}
		});

		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);

		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout.addView(adView);

		// The builder marks the emulator and one hashed device id as test devices, so ad requests
		// from them are served as test ads.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
				.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")
				.build();

		adView.loadAd(adRequest);
	}

	/**
	 * The listener shows the interstitial as soon as it finishes loading.
	 */
	private void createAndShowInterstitialAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID);

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		// Set the AdListener.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitial.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Setting the bitmaps to null makes EffectView recycle the previous ones. The app's stored
		// data is cleaned, and the grid adapters are detached as the screen closes.
		super.onBackPressed();

		czyReklama = 1;

		if (effectView != null) {
			effectView.setBaseBitmap(null);
			effectView.setImageBitmap(null);
			((TattooApp) getApplication()).clean();
		}

		for (GridView grid : gridMap.values()) {
			grid.setAdapter(null);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}
}
