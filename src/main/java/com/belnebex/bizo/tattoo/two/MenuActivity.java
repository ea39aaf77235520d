/*
 * Runs the main menu screen: the user picks a photo from the gallery or the camera, and the result
 * is handed to the inherited loadInitialBitmap on the next onResume. When the current task is a
 * LoadImageTask that succeeds, onTaskComplete opens EffectActivity. onActivityResult stores the
 * chosen Uri in photoUri, and onResume consumes and clears it; the platform calls onActivityResult
 * before onResume on return, so a pick is loaded right away. The screen also shows a banner ad, an
 * interstitial that reklamaGotowa gates on back press, help and buy dialogs, and an options menu.
 */
package com.belnebex.bizo.tattoo.two;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.belnebex.bizo.moreapps.MoreAppsActivity;

import java.io.File;

public class MenuActivity extends BaseBillingActivity
{
  /**
   * onActivityResult tells the two picker results apart by these codes, so they must differ from
   * each other.
   */
  private static final int GALLERY_REQUEST_CODE = 100;
  private static final int CAMERA_REQUEST_CODE = 101;
  
  /**
   * The help images are shown in this order, and the intrinsic size of the first one fixes the
   * slot size for all of them.
   */
  private static final int[] HELP_RES_IDS = new int[] { R.drawable.help0, R.drawable.help1 };

  /**
   * Managed dialog IDs shared by showDialog, onCreateDialog and dismissDialog; each dialog is
   * built once and then cached by the platform.
   */
  private static final int HELP_DIALOG_ID = 1;
  
  private static final int BUY_DIALOG_ID = 2;

  private static final String PRO_VERSION_MARKET_LINK = "market://details?id=package.version.pro";
  private static final String URL = "";
  
  private ImageButton galleryButton;
  private ImageButton cameraButton;
  private ImageButton helpButton;
  private ImageView likeButton;
  private ImageView rateButton;
  private ImageView moreAppsButton;
  private ImageView proVersionButton;
  
  private PlusClient plusClient;
  private PlusOneButton mPlusOneButton;
  private static final int PLUS_ONE_REQUEST_CODE = 0;
  private static final String AD_UNIT_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  private static final String MY_AD_UNIT_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
  
  /**
   * Holds the picked photo between onActivityResult and the next onResume, which loads it and sets
   * it back to null so each pick is loaded only once.
   */
  private Uri photoUri;

  private AdView adView;
    
  private InterstitialAd interstitial;
      /**
       * Becomes 1 only in the interstitial's onAdLoaded, so onBackPressed never calls show on an
       * ad that has not loaded.
       */
      public int reklamaGotowa=0;
      public Dialog dialog=null;
    
	
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	super.onCreateOptionsMenu(menu);  // Always call the superclass method first
		CreateMenuOpcje(menu);
		return true; // must return true or no menu is shown
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for IDs this screen does not handle, so the framework can process them.
		return MenuChoiceOpcje(item);
	}
	
	/**
	 * The IDs must match the ones given to menu.add in CreateMenuOpcje (0 more apps, 1 rate, 2
	 * like).
	 */
	private boolean MenuChoiceOpcje(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0: // More apps
			{   
				Intent moreAppsIntent = new Intent(this, MoreAppsActivity.class);
				 startActivity(moreAppsIntent);
				break;
			}
			case 1: // rate
		   {
		    showRateDialog(false);
			break;
		    }
			
			case 2: // like us
		   {
	        Uri uri = Uri.parse("http://facebook.com/ExamplePage");
	        Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);
	 
	        // The viewer is started only if at least one activity resolves the intent; otherwise
	        // startActivity would throw ActivityNotFoundException.
	        if(getPackageManager().queryIntentActivities(likeIntent, 0).size() > 0)
	        {
	            startActivity(likeIntent);
	        }
		    break;
			}
			
			case 3: // BUY
			{
		    break;
			}
			
		default:
			return false;
		}
		return true;
	}
		
	private void CreateMenuOpcje(Menu menu)
	{
		// Qwerty mode makes the menu use the alphabetic shortcuts a, b and c set below.
		menu.setQwertyMode(true);

		MenuItem item;
		
		// The arguments are group, item ID, order and title, and the item ID is what
		// MenuChoiceOpcje switches on.
		item = menu.add(0, 0, 0, "More apps");
		item.setAlphabeticShortcut('a');
		
		item = menu.add(0, 1, 1, "Rate");
		item.setAlphabeticShortcut('b');
		
		item = menu.add(0, 2, 2, "Like us");
		item.setAlphabeticShortcut('c');
	}

  @Override
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog result;
    switch(id)
    {
      case HELP_DIALOG_ID:
      {
        final LayoutInflater inflater = this.getLayoutInflater();
        RelativeLayout mainLayout = (RelativeLayout)inflater.inflate(R.layout.help_window, null);
        LinearLayout contentLayout = (LinearLayout)mainLayout.findViewById(R.id.help_window_contentLayout);
        // Both sizes start at 0, so only the first image computes the slot size and every later
        // image reuses it.
        int dialogWidth = 0;
        int dialogHeight = 0;
        for(int resID : HELP_RES_IDS)
        {
          ImageView imageView = new ImageView(this);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageView.setImageResource(resID);
          
          if(dialogWidth <= 0 || dialogHeight <= 0)
          {
            int imageWidth = imageView != null ? imageView.getDrawable().getIntrinsicWidth() : 200;
            int imageHeight = imageView != null ? imageView.getDrawable().getIntrinsicHeight() : 200;
            // Each side is capped at 80% of the screen and at twice the image, and then ratio
            // scales both sides equally to keep the aspect. For example, a 300x500 image on a
            // 720x1280 screen gives min(576, 600) = 576 and min(1024, 1000) = 1000, then ratio =
            // min(1.92, 2.0) = 1.92, which gives 576x960.
            dialogWidth = (int)Math.min(getResources().getDisplayMetrics().widthPixels * 0.8f, imageWidth * 2);
            dialogHeight = (int)Math.min(getResources().getDisplayMetrics().heightPixels * 0.8f, imageHeight * 2);
            
            float ratio = Math.min((float)dialogWidth / imageWidth, (float)dialogHeight / imageHeight);
            dialogWidth = (int)(imageWidth * ratio);
            dialogHeight = (int)(imageHeight * ratio);
          }
          
          contentLayout.addView(imageView, dialogWidth, dialogHeight);
        }
        
        ImageView closeButton = (ImageView)mainLayout.findViewById(R.id.help_window_close_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // dismissDialog keeps the managed dialog cached, so later showDialog calls reuse this
            // layout without running onCreateDialog again.
            MenuActivity.this.dismissDialog(HELP_DIALOG_ID);
          }
        });

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is given the size of one scaled image slot.
        dialog.setContentView(mainLayout, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
  
        result = dialog;
        
        break;
      }
      case BUY_DIALOG_ID:
      {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.menu_buy_title)
            .setMessage(R.string.menu_buy_message)
            .setPositiveButton(R.string.menu_buy_yesButton, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
            	  // The positive button starts the inherited purchase flow; the negative button
            	  // has no listener and only closes the dialog.
            	  launchProVersionPurchase();
              }
            })
            .setNegativeButton(R.string.menu_buy_noButton, null).create();
        result = alertDialog;
        
        break;
      }
      default:
      {
        // Any other ID is left to the superclass's onCreateDialog.
        result = super.onCreateDialog(id, args);
      }
    }
    return result;
  }
  
  @Override
  public void onBackPressed()
  {
    // As long as isHideFlagSet is false, back shows the rate dialog instead of leaving. Once the
    // flag is set, back shows the interstitial if it has loaded and then leaves through super.
    if(!isHideFlagSet())
    {
      showRateDialog(true);
    }
    else
    {
      if(reklamaGotowa == 1)
      {
        interstitial.show();
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onTaskComplete(TaskResult result)
  {
    // The base handling runs first; after that, only LoadImageTask results are acted on here.
    super.onTaskComplete(result);
    
    if(currentTask instanceof LoadImageTask)
    {
      if(result.isSuccessful())
      {
        Intent intent = new Intent(this, EffectActivity.class);
        startActivity(intent);
      }
      else
      {
        Toast.makeText(this, "Error while loading photo", Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.menu_activity);

    // The interstitial is created only on a fresh start. After a recreation, interstitial stays
    // null and reklamaGotowa stays 0, so onBackPressed skips showing it.
    if (savedInstanceState == null) {
		// Create the interstitial.
		    createAndShowInterstitialAd();
		}
    
    // Create an ad.
    adView = new AdView(this);
    // A banner must have its size and ad unit set before loadAd is called.
    adView.setAdSize(AdSize.BANNER);
    adView.setAdUnitId(AD_UNIT_ID);

    // Add the AdView to the view hierarchy. The view will have no size
    // until the ad is loaded.
    LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
    // The banner has no size in the layout until its ad loads.
    layout.addView(adView);

    // Create an ad request. Check logcat output for the hashed device ID to
    // get test ads on a physical device.
    AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE")  
            .build();

    // Start loading the ad.
    adView.loadAd(adRequest);
    
    showAdsWindow();

    
    galleryButton = (ImageButton)findViewById(R.id.menu_gallery);
    cameraButton = (ImageButton)findViewById(R.id.menu_camera);
    helpButton = (ImageButton)findViewById(R.id.menu_help);
    likeButton = (ImageView)findViewById(R.id.menu_like);
    rateButton = (ImageView)findViewById(R.id.menu_rate);
    moreAppsButton = (ImageView)findViewById(R.id.menu_more_apps);
    proVersionButton = (ImageView)findViewById(R.id.menu_pro_version);

    
    galleryButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Asks any content provider for an image through a chooser; the chosen Uri comes back in
        // data for GALLERY_REQUEST_CODE.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent, MenuActivity.this.getString(R.string.menu_gallery_chooser)), GALLERY_REQUEST_CODE);
      }
    });
    
    cameraButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // No output Uri is passed, so onActivityResult does not read the result data and instead
        // takes the newest image in MediaStore.
        final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
      }
    });
    helpButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MenuActivity.this.showDialog(HELP_DIALOG_ID);
      }
    });
    
    likeButton.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		 Uri uri = Uri.parse("http://facebook.com/ExamplePage");
    	        Intent likeIntent = new Intent(Intent.ACTION_VIEW, uri);
    	 
    	        // The link opens only when some activity can handle it.
    	        if(getPackageManager().queryIntentActivities(likeIntent, 0).size() > 0)
    	        {
    	            startActivity(likeIntent);
    	        }
   	   }	
    });
    
    proVersionButton.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		showDialog(BUY_DIALOG_ID);
   	   }	
    });
    
    rateButton.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
    		showRateDialog(false);
   	   }	
    });
    
    // If the button cannot be created, the error is logged and the field stays null, which makes
    // onResume skip initialising it.
    try{
    	mPlusOneButton = new PlusOneButton(this);
    	// Width 0 with weight 40 lets the layout share out horizontal space by weight with the
    	// other bottom buttons.
    	LinearLayout.LayoutParams plusOneParams = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 40f);
    	
    	LinearLayout bottomButtonsLayout = (LinearLayout)findViewById(R.id.menu_bottom_buttons_layout);
    	// Index 0 places the button first in the bottom row.
    	bottomButtonsLayout.addView(mPlusOneButton, 0, plusOneParams);
    }
    catch(Exception e) {
    	Log.e("MenuActivity", "creating plus one button has failed", e);
    	mPlusOneButton = null;
    }
    moreAppsButton.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v) {
			Intent moreAppsIntent = new Intent(MenuActivity.this, MoreAppsActivity.class);
			 startActivity(moreAppsIntent);
   	   }	
    });
  }
  
  private void createAndShowInterstitialAd() {
		// Create the interstitial.
	  	
			this.interstitial = new InterstitialAd(this);
			// The interstitial uses its own ad unit, separate from the banner.
			this.interstitial.setAdUnitId(MY_AD_UNIT_ID);
		
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
			// Set the adListener.
			interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Mark the interstitial as ready to be shown on exit
				reklamaGotowa=1;
			}
		
		});
	}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // error is set only for RESULT_OK results, so a cancelled pick shows no message.
    boolean error = false;
    if(resultCode == RESULT_OK)
    {
      if(requestCode == GALLERY_REQUEST_CODE)
      {
        ((TattooApp)getApplication()).clean();
        
        // With null data, photoUri keeps its current value, which is normally null because
        // onResume clears it, and that null is then reported as an error.
        if(data != null)
        {
          photoUri = data.getData();
        }
        if(photoUri == null) 
        {
          error = true;
        }
      }
      else if(requestCode == CAMERA_REQUEST_CODE)
      {
        ((TattooApp)getApplication()).clean();
        
        // The newest MediaStore image is taken to be the photo just captured; if no image exists
        // the path is null and an error is shown.
        String lastImagePath = getLastTakenImagePath();
        if(lastImagePath != null)
        {
          // The file path is turned into a file Uri so both sources give onResume the same kind of
          // value.
          photoUri = Uri.fromFile(new File(lastImagePath));
        }
        else
        {
          error = true;
        }
      }
    }
    
    if(error)
    {
      Toast.makeText(this, "Error while loading photo", Toast.LENGTH_LONG).show();
    }
    
    // super runs after local handling, so the base class also sees every result.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private String getLastTakenImagePath()
  {
    String[] projection = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
    // Sorting by _ID descending puts the most recently inserted image first; an empty table makes
    // moveToFirst false and the method returns null.
    Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
    String result;
    if (cursor.moveToFirst()) 
    {
      result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
      startManagingCursor(cursor);
    }
    else
    {
      result = null;
    }
    
    return result;
  }
  
	
  @Override
  public void onResume()
  {
    super.onResume();
    // Clearing photoUri after loading stops a later resume from loading the same photo again.
    if(photoUri != null)
    {
      loadInitialBitmap(photoUri);
      photoUri = null;
    }
    // The banner is resumed, paused and destroyed in step with the activity, and adView is
    // null-checked in each of these methods.
    if(adView != null)
    {
        adView.resume();
    }
    if(mPlusOneButton != null)
    {
    	// Initialised again on every resume with the app's listing URL and PLUS_ONE_REQUEST_CODE.
    	mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=com.belnebex.bizo.tattoo.two", PLUS_ONE_REQUEST_CODE);
    }
  }
  
  @Override
  public void onPause() {
      // The ad is paused before super.onPause runs.
      if (adView != null) {
          adView.pause();
      }
      super.onPause();
  }

  /** Called before the activity is destroyed. */
  @Override
  public void onDestroy() {
      // The ad is destroyed before super.onDestroy runs.
      if (adView != null) {
          adView.destroy();
      }
      super.onDestroy();
  }
}
