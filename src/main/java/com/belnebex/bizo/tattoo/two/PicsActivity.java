/*
 * Abstract base for screens that choose a picture from a tabbed grid dialog; subclasses supply the
 * categories and react to taps in onPicClicked. The managed dialog is built once, with one tab per
 * category. Each tab's GridView is created when its content is first needed and is stored in
 * gridMap under the category name. Thumbnails are bound only for the visible tab, and dismissing
 * the dialog evicts the shared thumbnail cache. A tap on a locked picture opens a buy dialog that
 * starts the inherited purchase flow.
 */
package com.belnebex.bizo.tattoo.two;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PicsActivity extends BaseBillingActivity
{
  /**
   * These IDs share onCreateDialog with the base class and subclasses, so they must not equal any
   * other dialog ID used there.
   */
  private static final int PICS_DIALOG_ID = 100001;
  private static final int BUY_DIALOG_ID = 100002;
  
  protected TabHost tabs;
  /**
   * Keyed by category name, which is also the tab tag. A tab has an entry here only after its
   * content has been created.
   */
  protected Map<String, GridView> gridMap = new HashMap<String, GridView>();
  protected TextFitTextView buyAllButton;
  
  @Override
  protected Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog result;
    switch(id)
    {
      case PICS_DIALOG_ID:
      {
        // The dialog takes 80% by 90% of the screen, and each grid cell is dialogWidth / 3.5
        // square; for example, a width of 720 gives 576 and cells of 164 pixels.
        int dialogWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.8f);
        int dialogHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.9f);
    
        LinearLayout tabsLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.pics_window, null);
    
        tabs = (TabHost)tabsLayout.findViewById(R.id.tabhost);
        tabs.setup();

        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
          @Override
          public void onTabChanged(String tabId)
          {
            // getView loads bitmaps only for the visible tab, so the newly shown grid has to be
            // rebound.
            GridView currentGridView = gridMap.get(tabId);
            currentGridView.invalidateViews();
          }
        });

        for(final ThumbnailCategory category : getThumbnailCategories())
        {
          final String categoryName = category.getName();
          TabHost.TabSpec tabSpec = tabs.newTabSpec(categoryName);
          tabSpec.setContent(new TabHost.TabContentFactory()
          {
            @Override
            public View createTabContent(String tag)
            {
              GridView gridView = (GridView)getLayoutInflater().inflate(R.layout.pics_grid, null);
              // Scrapped cells drop their bitmap, so recycled views hold no image while they wait.
              gridView.setRecyclerListener(new AbsListView.RecyclerListener()
              {
                @Override
                public void onMovedToScrapHeap(View view)
                {
                  if(view instanceof ImageView)
                  {
                    ((ImageView)view).setImageBitmap(null);
                  }
                }
              });
              gridView.setAdapter(new PicsAdapter(PicsActivity.this, category, (int)(dialogWidth / 3.5), (int)(dialogWidth / 3.5)));
              gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
              {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                  Thumbnail thumbnail = (Thumbnail)parent.getItemAtPosition(position);
                  // A picture is available if it is free itself or if the pro version is
                  // available. onPicClicked receives that flag in both cases, then either the grid
                  // closes or the buy dialog opens.
                  boolean freeTemplate = thumbnail.isFree() || Consts.proVersionAvailable(PicsActivity.this);
                  PicsActivity.this.onPicClicked(thumbnail, freeTemplate);
                  if(freeTemplate)
                  {
                    PicsActivity.this.dismissDialog(PICS_DIALOG_ID);
                  }
                  else
                  {
                    PicsActivity.this.showDialog(BUY_DIALOG_ID);
                  }                  
                }
              });
              
              gridMap.put(categoryName, gridView);
              
              return gridView;
            }
          });
          // The tab label is a single space, so the category icon identifies the tab.
          tabSpec.setIndicator(" ", getResources().getDrawable(category.getResId()));
          
          tabs.addTab(tabSpec);
        }
        
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
            // Runs on every dismiss, so cached thumbnails do not outlive the dialog.
            Consts.thumbnailCache.evictAll();
          }
        });
        dialog.setContentView(tabsLayout, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
        
        result = dialog;
        
        break;
      }
      case BUY_DIALOG_ID:
      {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.pics_buy_dialog_title)
            .setMessage(R.string.pics_buy_dialog_message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
            	  launchProVersionPurchase();
              }
            })
            .setNegativeButton(android.R.string.cancel, null).create();
        result = alertDialog;
        
        break;
      }
      default:
      {
        result = super.onCreateDialog(id, args);
      }
    }
    
    return result;
  }
  
  protected abstract void onPicClicked(Thumbnail thumbnail, boolean available);
  
  protected void showPicsDialog()
  {
    // tabs is null until the dialog has been created once. After that, the current tab's grid is
    // redrawn so that it reflects the current availability.
    if(tabs != null)
    {
      GridView currentGridView = gridMap.get(tabs.getCurrentTabTag());
      if(currentGridView != null)
      {
        currentGridView.invalidateViews();
      }
    }
    showDialog(PICS_DIALOG_ID);
  }
  
  protected void dismissPicsDialog()
  {
    dismissDialog(PICS_DIALOG_ID);
  }
  
  protected abstract List<ThumbnailCategory> getThumbnailCategories();
  
  public class PicsAdapter extends ArrayAdapter<Thumbnail>
  {
    private Context context;
    private ThumbnailCategory thumbnailCategory;
    private int columnWidth;
    private int rowHeight;
    
    public PicsAdapter(Context context, ThumbnailCategory cat, int columnWidth, int rowHeight)
    {
      super(context, android.R.layout.simple_list_item_1, cat.getThumbnails());
      this.context = context;
      thumbnailCategory = cat;
      this.columnWidth = columnWidth;
      this.rowHeight = rowHeight;
    }
    
    /**
     * Each adapter serves one category and compares that category's name with the current tab tag.
     */
    private boolean isViewVisible()
    {
      return thumbnailCategory.getName().equals(tabs.getCurrentTabTag());
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Thumbnail thumbnail = getItem(position);
      
      SafeImageView imageView;
      // New cells are fixed at columnWidth by rowHeight. Reused cells can be cast because this
      // adapter only ever creates SafeImageViews.
      if (convertView == null) 
      {
        imageView = new SafeImageView(context);
        imageView.setLayoutParams(new GridView.LayoutParams(columnWidth, rowHeight));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      } 
      else 
      {
        imageView = (SafeImageView)convertView;
      }
      
      // Cells in hidden tabs are not given a bitmap, which keeps thumbnail loading to the tab
      // being viewed.
      if(isViewVisible())
      {        
        imageView.setImageBitmap(thumbnail.getThumbnail(getApplicationContext())); 
      }
      
      return imageView;
    }  
  }
  
  /**
   * Remembers the last bitmap it was given, so that drawing can be skipped once that bitmap is
   * recycled.
   */
  private static class SafeImageView extends ImageView
  {
    private Bitmap bitmap;
    
    public SafeImageView(Context context)
    {
      super(context);
    }
    
    public SafeImageView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }
   
    public SafeImageView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm)
    {
      bitmap = bm;
      super.setImageBitmap(bm);
    }
    
    // Skip drawing a bitmap that has already been recycled
    @Override
    protected void onDraw(Canvas canvas)
    {
      // A null bitmap still draws normally; only a non-null bitmap that has been recycled is
      // skipped.
      if(bitmap == null || !bitmap.isRecycled())
      {
        super.onDraw(canvas);
      }
    }
  }
}
