/*
 * Binds a list of Guide items to expandable rows that show a name, a formatted distance, a
 * description, a photo, and either a download button, a progress throbber or a go-to button.
 * getView reuses rows through a ViewHolder stored as the view tag. It draws each row from shared
 * fields: expandedGuide and expandedView for the single expanded row, downloadingGuide for the one
 * download in flight, and downloadedGuides, filled in the constructor and updated when a download
 * completes. Downloads run on a background thread that first fetches version and size, then the
 * guide XML through ResourcesStorage, and finally opens the guide's main activity. Photos are
 * fetched, decoded, scaled and shown only if the ImageView is still tagged with the same guide.
 */
package cz.tellevia.audioguide.customgui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.tellevia.audioguide.brno.AudioguideApp;
import cz.tellevia.audioguide.brno.R;
import cz.tellevia.audioguide.data.Guide;
import cz.tellevia.audioguide.exc.NoCachedirException;
import cz.tellevia.audioguide.exc.RemoteFileException;
import cz.tellevia.audioguide.files.ResourcesStorage;
import cz.tellevia.audioguide.files.XmlDownloader;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

public class ListGuidesDataAdapter extends ArrayAdapter<Guide>
{
  private static final String LOG_TAG = ListGuidesDataAdapter.class.getSimpleName();
  /**
   * One formatter is shared by all rows for distances. The static block below fixes it to exactly
   * one fractional digit, so 3f is formatted as "3.0" and the row shows "3.0 km".
   */
  private static final NumberFormat nf = NumberFormat.getNumberInstance();

  static
  {
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);
  }

  private final LayoutInflater inflater;
  private final AudioguideApp app;
  private final Activity parentActivity;
  /**
   * Distances in km keyed by guide, held as passed in rather than copied. A guide with no entry
   * gets an empty distance text.
   */
  private final Map<Guide, Float> distanceMap;
  private final Animation stretchDownAnimation;
  private final Animation stretchUpAnimation;
    /**
     * The guide whose XML is being downloaded, or null. While it is set, checkDownloading refuses
     * new downloads and go-to clicks, so at most one download runs at a time. It is cleared on
     * finish, on failure and when the guide was already downloaded.
     */
    private Guide downloadingGuide;
    /**
     * Downloaded flag per guide. A missing entry counts as not downloaded, because getView
     * compares the value with Boolean.TRUE.
     */
    private final Map<Guide, Boolean> downloadedGuides;

  
  public ListGuidesDataAdapter(Activity context, int resource, List<Guide> objects, Map<Guide, Float> distanceMap)
  {
    super(context, resource, objects);
    this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.app = (AudioguideApp) context.getApplicationContext();     
    this.distanceMap = distanceMap;
    this.parentActivity = context;
    // Presized to the list length, since there is at most one entry per list item.
    this.downloadedGuides = new HashMap<Guide, Boolean>(objects.size());
    stretchDownAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.stretch_down);
    stretchUpAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.stretch_up);
    // If the cache directory is missing, the loop stops at the first exception and an error is
    // shown. The remaining guides get no entry and are drawn with the download button.
    try
    {
      for(Guide guide : objects)
      {
        downloadedGuides.put(guide, AudioguideApp.isGuideDownloaded(guide, app));
      }
    }
    catch (NoCachedirException ex)
    {
      AudioguideApp.showDefaultNoCacheError(parentActivity);
    }
	}
  
  @Override
	public View getView(int position, View convertView, ViewGroup parent) 
  {
  	View result = convertView;
  	if(result == null)
    {
  		// Inflated without a parent; ListView attaches the returned row itself.
  		result = inflater.inflate(R.layout.guide_list_item, null);
    }
  	
    // A freshly inflated row has no tag, so holder is null and the child views are looked up once
    // and cached.
    ViewHolder holder = (ViewHolder)result.getTag();
    TextView guideNameView;
    TextView distanceView;
    ImageButton gotoButton;
    ImageButton downloadButton;
    ImageView guideImage;
    TextView guideLongDescription;
    RelativeLayout expandedLayout;
    RelativeLayout collapsedLayout;
    ProgressBar downloadThrobber;
    
    Guide guide = getItem(position);
    if(holder == null)
    {
      guideNameView = (TextView)result.findViewById(R.id.guideNameTextView);
      distanceView = (TextView)result.findViewById(R.id.guideDistanceTextView);
      LinearLayout buttonsLayout = (LinearLayout) result.findViewById(R.id.guideListButtons);
      collapsedLayout = (RelativeLayout) result.findViewById(R.id.guideCollapsedListItem);
      gotoButton = (ImageButton)buttonsLayout.findViewById(R.id.guideGotoButton);
      downloadButton = (ImageButton)buttonsLayout.findViewById(R.id.guideDownloadButton);
      downloadThrobber = (ProgressBar) buttonsLayout.findViewById(R.id.guideDownloadThrobber);
      guideImage = (ImageView)result.findViewById(R.id.guideImageView);
      guideLongDescription = (TextView)result.findViewById(R.id.guideLongDescription);
      expandedLayout = (RelativeLayout)result.findViewById(R.id.expandedListItem);
      // The holder also records which guide the row shows. expandListItem reads it to tell whether
      // expandedView still displays expandedGuide.
      holder = new ViewHolder(guideNameView, distanceView, gotoButton, downloadButton, guideImage, guideLongDescription, expandedLayout, downloadThrobber, collapsedLayout, guide);
      result.setTag(holder);
    }
    else
    {
      guideNameView = holder.getGuideNameView();
      distanceView = holder.getDistanceView();
      gotoButton = holder.getGotoButton();
      downloadButton = holder.getDownloadButton();
      downloadThrobber = holder.getDownloadThrobber();
      guideImage = holder.getGuideImage();
      guideLongDescription = holder.getGuideLongDescription();
      expandedLayout = holder.getExpandedLayout();
      collapsedLayout = holder.getCollapsedLayout();
      // A recycled row may now show a different position, so the holder's guide is updated to
      // match.
      holder.setGuide(guide);
    }
    
    guideNameView.setText(guide.getName());
    if (distanceMap.containsKey(guide))
    {
    	distanceView.setText(nf.format(distanceMap.get(guide))+" km");
    }
    else
    {
    	distanceView.setText("");
    }
    
    guideLongDescription.setText(guide.getDescription());
    Resources resources = parentActivity.getResources();
    // Expansion is drawn from expandedGuide rather than from the row's current state. Without
    // this, a recycled row that was expanded for another guide would stay open.
    if (guide.equals(expandedGuide))
    {
      guideNameView.setSelected(true);
      expandedLayout.setVisibility(View.VISIBLE);
      setExpandedColors(collapsedLayout, resources, guideNameView, gotoButton, downloadButton, downloadThrobber);
    }
    else
    {
      expandedLayout.setVisibility(View.GONE);
      setCollapsedColors(collapsedLayout, resources, guideNameView, downloadThrobber, downloadButton, gotoButton);
    }

    // Precedence is downloading, then downloaded, then neither, so a guide being downloaded shows
    // only the throbber, even if an earlier entry marks it downloaded.
    if (guide.equals(downloadingGuide))
    {
      downloadButton.setVisibility(View.GONE);
      downloadThrobber.setVisibility(View.VISIBLE);
      gotoButton.setVisibility(View.GONE);
    }
    else if (Boolean.TRUE.equals(downloadedGuides.get(guide)))
    {
      downloadButton.setVisibility(View.GONE);
      downloadThrobber.setVisibility(View.GONE);
      gotoButton.setVisibility(View.VISIBLE);
    }
    else
    {
      downloadButton.setVisibility(View.VISIBLE);
      downloadThrobber.setVisibility(View.GONE);
      gotoButton.setVisibility(View.GONE);
    }
    // Final copies let the anonymous listeners capture these locals. Both listeners are replaced
    // on every bind, so clicks on a reused row act on its current guide.
    final ImageButton listenerDownloadButton = downloadButton;
    final ImageButton listenerGotoButton = gotoButton;
    final ProgressBar listenerDownloadThrobber = downloadThrobber;
    final Guide listenerGuide = guide;
    downloadButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        downloadClicked(listenerDownloadButton, listenerGotoButton, listenerDownloadThrobber, listenerGuide); 
      }
    });
    
    gotoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        gotoClicked(listenerGuide);          
      }
    });
    
    // The image is loaded again on every bind; the view is cleared first and tagged with its
    // guide, so neither the previous guide's photo nor a late callback for it shows here.
    guideImage.setImageDrawable(null);
    guideImage.setTag(guide);
    // A height of 120 and a width of 80 are passed through getDimensionsInDp. The results are the
    // exact bitmap size used in initImage.
    int imageHeight = AudioguideApp.getDimensionsInDp(120, resources); 
    int imageWidth = AudioguideApp.getDimensionsInDp(80, resources); 
    initImage(ResourcesStorage.getGuideMainPhotoName(guide), app, imageWidth, imageHeight, guideImage, guide);
    
    return result;
	}

  private void setCollapsedColors(RelativeLayout collapsedLayout, Resources resources, TextView guideNameView, ProgressBar downloadThrobber, ImageButton downloadButton, ImageButton gotoButton)
  {
    setColors(collapsedLayout, false, resources, guideNameView, gotoButton, downloadButton, downloadThrobber);
  }

  private void setExpandedColors(RelativeLayout collapsedLayout, Resources resources, TextView guideNameView, ImageButton gotoButton, ImageButton downloadButton, ProgressBar downloadThrobber)
  {
    setColors(collapsedLayout, true, resources, guideNameView, gotoButton, downloadButton, downloadThrobber);
  }

  /**
   * Both state-specific helpers end up here; the boolean alone picks the palette and button
   * images.
   */
  private void setColors(RelativeLayout collapsedLayout, boolean whiteOnGray, Resources resources,
      TextView guideNameView, ImageButton gotoButton, ImageButton downloadButton, ProgressBar downloadThrobber)
  {
    int backgroundColor;
    int guideNameForegroundColor;
    int downloadImage;
    int gotoImage;
    // True, used for expanded rows, gives a defaultWhiteColor background with defaultGrayColor
    // text and the pridat01/vpred00 images. False swaps the two colors and uses pridat02/vpred02.
    if (whiteOnGray)
    {
      backgroundColor = resources.getColor(R.color.defaultWhiteColor);
      guideNameForegroundColor = resources.getColor(R.color.defaultGrayColor);
      downloadImage = R.drawable.pridat01;
      gotoImage = R.drawable.vpred00;
    }
    else
    {
      backgroundColor = resources.getColor(R.color.defaultGrayColor); 
      guideNameForegroundColor = resources.getColor(R.color.defaultWhiteColor); 
      downloadImage = R.drawable.pridat02;
      gotoImage = R.drawable.vpred02;
    }
    
    // The same background goes on the layout, the name and all three buttons, so no child keeps
    // the other state's color.
    collapsedLayout.setBackgroundColor(backgroundColor);
    guideNameView.setBackgroundColor(backgroundColor);
    guideNameView.setTextColor(guideNameForegroundColor);
    gotoButton.setImageResource(gotoImage);
    gotoButton.setBackgroundColor(backgroundColor);
    downloadButton.setImageResource(downloadImage);
    downloadButton.setBackgroundColor(backgroundColor);
    downloadThrobber.setBackgroundColor(backgroundColor);
  }

	/**
	 * If the expanded row is still bound to expandedGuide, it is animated closed first and the new
	 * row expands in the collapse callback. Otherwise nothing is expanded, or that row was
	 * recycled for another guide, so the expansion happens at once. notifyDataSetChanged then
	 * rebinds the rows, and getView redraws every row from expandedGuide.
	 */
	public void expandListItem(final Guide guide, final View result)
	{
	  if (expandedView != null && ((ViewHolder)expandedView.getTag()).getGuide().equals(expandedGuide))
	  {
	    Runnable runnable = new Runnable()
      {

        @Override
        public void run()
        {
          doExpand(guide, result);
        }
      };
      
      collapseListItem(expandedView, runnable);
	  }
	  else
	  {
	  	doExpand(guide, result);
	  	
	  	notifyDataSetChanged();
	  }
  }

    /**
     * At most one row is expanded. expandedView is the row that was last expanded, and it may
     * since have been recycled.
     */
    private Guide expandedGuide;
    private View expandedView;

  public void collapseListItem(View result)
  {
    collapseListItem(result, null);
  }
  
  /**
   * Both fields are cleared before the animation starts, so isExpanded returns false while the row
   * is still closing. The colors and the GONE visibility are applied only at the animation's end,
   * after which runAfter runs. The listener replaces any earlier one on the shared animation
   * object.
   */
  private void collapseListItem(View result, final Runnable runAfter)
  {
    expandedGuide = null;
    expandedView = null;
    final ViewHolder holder = (ViewHolder) result.getTag();
    final RelativeLayout expandedLayout = holder.getExpandedLayout();
    stretchUpAnimation.setAnimationListener(new Animation.AnimationListener()
    {
      
      @Override
      public void onAnimationStart(Animation animation)
      {
      }
      
      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
      
      @Override
      public void onAnimationEnd(Animation animation)
      {
        setCollapsedColors(holder.getCollapsedLayout(), parentActivity.getResources(), holder.getGuideNameView(), holder.getDownloadThrobber(), holder.getDownloadButton(), holder.getGotoButton());
        expandedLayout.setVisibility(View.GONE);
        if(runAfter != null)
        {
          runAfter.run();
        }
      }
    });
    expandedLayout.startAnimation(stretchUpAnimation);
  }
  
  /**
   * Handle of the running guide-XML download, kept so cancelDownload can stop it.
   */
  private ResourcesStorage.DownloaderHandler downloadHandler;
  private void downloadClicked(final ImageButton downloadButton, final ImageButton gotoButton, final ProgressBar downloadThrobber, final Guide guide)
  {
    // While another guide is downloading, this shows a toast and does nothing more.
    if(!checkDownloading())
    {
      if (!app.isNetworkAvailable())
      {
        AudioguideApp.showDefaultOfflineError(parentActivity);
      }
      else
      {
        // Set on the UI thread before the worker starts, so a second click arriving before the
        // worker runs is already refused.
        downloadingGuide = guide;
        downloadButton.setVisibility(View.GONE);
        downloadThrobber.setVisibility(View.VISIBLE);
        // Network requests run off the UI thread; doDownload posts its view changes back through
        // runOnUiThread.
        new Thread()
        {
          public void run()
          {
            doDownload(downloadButton, gotoButton, downloadThrobber, guide, parentActivity);
          }
        }.start();
      }
    }
  }


    /**
     * Runs on the worker thread. A version and size lookup comes first, and its result is stored
     * on the guide passed to the XML download.
     */
    private void doDownload(final ImageButton downloadButton, final ImageButton gotoButton,
            final ProgressBar downloadThrobber, final Guide guide, final Activity parentActivity)
    {
        int version;
        long size;
        try
        {
            XmlDownloader.XmlVersionAndSizeBox xmlVersionAndSize = XmlDownloader.getXmlVersionAndSize(guide.getId());
            version = xmlVersionAndSize.getVersion();
            size = xmlVersionAndSize.getSize();
          }
          catch (RemoteFileException ex)
          {
              // On a lookup failure, the row returns to its download button and downloadingGuide
              // is cleared, so another download can be started.
              parentActivity.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  downloadButton.setVisibility(View.VISIBLE);
                  downloadThrobber.setVisibility(View.GONE);
                  downloadingGuide = null;
                }
              });
              AudioguideApp.showDefaultDownloadError(ex, parentActivity);
              return;
          }
          
          // Version and size go on a new Guide built from the list item, so the list item keeps
          // its fields. It is this copy that is passed to getGuideXml and opened after the
          // download. The list item stays the key in downloadedGuides, so getView's lookups still
          // match.
          final Guide guideCopy = new Guide(guide);
          guideCopy.setLastDataVersion(version);
          guideCopy.setLastDataSize(size);
          downloadHandler = ResourcesStorage.getGuideXml(guideCopy, app, new ResourcesStorage.DownloadListener()
          {
            @Override
            public void onDownloadFinished(File file)
            {
              parentActivity.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  gotoButton.setVisibility(View.VISIBLE);
                  downloadButton.setVisibility(View.GONE);
                  downloadThrobber.setVisibility(View.GONE);
                  downloadingGuide = null;
                  // Recording the flag makes later binds of this row show the go-to button.
                  downloadedGuides.put(guide, true);
                  // This call comes after downloadingGuide is cleared; otherwise checkDownloading
                  // would toast about this same guide and block the launch.
                  gotoClicked(guideCopy);
                }
              });
            }
            
            @Override
            public void onDownloadFailed(final Exception ex)
            {
              // The failure is reported to ACRA without a crash dialog and logged, then the row is
              // reset so the user can retry.
              ACRA.getErrorReporter().handleSilentException(ex);
              Log.e(LOG_TAG, "Error downloading guide xml", ex);
              parentActivity.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  gotoButton.setVisibility(View.GONE);
                  downloadButton.setVisibility(View.VISIBLE);
                  downloadThrobber.setVisibility(View.GONE);
                  downloadingGuide = null;
                  AudioguideApp.showDefaultDownloadError(ex, parentActivity);
                }
              });
            }

            // Handled like a finished download: the guide is marked downloaded and opened with the
            // copied version data.
            @Override
            public void onAlreadyDownloaded(File file)
            {
              gotoButton.setVisibility(View.VISIBLE);
              downloadButton.setVisibility(View.GONE);
              downloadThrobber.setVisibility(View.GONE);
              downloadingGuide = null;
              downloadedGuides.put(guide, true);
              gotoClicked(guideCopy);
            }
          });
    }

    /**
     * Returns true, and shows a toast naming the downloading guide, while a download is in
     * progress; otherwise it returns false with no side effect.
     */
    private boolean checkDownloading()
    {
      boolean result = false;
      if(downloadingGuide != null)
      {
        String toastText = parentActivity.getResources().getString(R.string.guideDownloadInProgress, downloadingGuide.getName());
        Toast.makeText(parentActivity, toastText, Toast.LENGTH_LONG).show();
        result = true;
      }
      return result;
    }

    /**
     * Opening a guide is refused while any download is running.
     */
    protected void gotoClicked(Guide guide)
    {
      if(!checkDownloading())
      {
        AudioguideApp.launchGuideMainActivity(guide, parentActivity);
      }
    }

  /**
   * Requests the guide's main photo, decodes it and scales it to exactly widthInDp by heightInDp.
   * A download failure only shows a toast naming the guide; the view keeps the empty drawable
   * getView set.
   */
  private void initImage(String photoId, AudioguideApp appContext, final int widthInDp, final int heightInDp, final ImageView imageView, final Guide guide)
  {
    ResourcesStorage.getMainPhotoFile(photoId, appContext, new ResourcesStorage.DownloadListener()
    {
      @Override
      public void onDownloadFinished(File file)
      {
        decodeImageOnAnotherThread(file);
      }

      @Override
      public void onDownloadFailed(Exception ex)
      {
        Log.e(LOG_TAG, "Download failed", ex);
        ACRA.getErrorReporter().handleSilentException(ex);
        parentActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            String toast = parentActivity.getResources().getString(R.string.imageDownloadFailedText, guide.getName());
            Toast.makeText(parentActivity, toast, Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onAlreadyDownloaded(File file)
      {
        decodeImageOnAnotherThread(file);
      }

      // BitmapFactory.decodeFile returns null when the file cannot be decoded. Scaling is then
      // skipped, and the null reaches showImageInUiThread, which ignores it.
      private void decodeImageOnAnotherThread(File hopefullyImage)
      {
        String imagePath = hopefullyImage.getAbsolutePath();
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null)
        {
          // The bitmap is stretched to the exact target size without filtering, so the source
          // aspect ratio is not kept.
          bitmap = Bitmap.createScaledBitmap(bitmap, widthInDp, heightInDp, false);
        }
        showImageInUiThread(bitmap, imageView, guide);
      }
    });
  }

  protected void showImageInUiThread(final Bitmap bitmap, final ImageView imageView, final Guide guide)
  {
    parentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // The tag check drops a late result for a row that has since been rebound to another
        // guide. For example, a photo for guide A arriving after the row was tagged with guide B
        // is not shown.
        if (bitmap != null && guide.equals(imageView.getTag()))
        {
          imageView.setImageBitmap(bitmap);
          imageView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public boolean isExpanded(Guide guide)
  {
    // A null guide is never expanded.
    return guide != null ? guide.equals(expandedGuide) : false;
  }

  /**
   * Stops only the guide-XML download; photo fetches are not tracked here. Clearing the handle
   * makes a second call do nothing.
   */
  public void cancelDownload()
  {
    if(downloadHandler != null)
    {
      downloadHandler.cancelRunningDownload();
      downloadHandler = null;
    }
  }
  
  /**
   * expandedGuide is set at once. The visibility and expanded colors wait for the animation to
   * start, and expandedView is recorded so a later expandListItem can collapse this row.
   */
  private void doExpand(final Guide guide, final View result)
  {
    expandedGuide = guide;
    final ViewHolder holder = (ViewHolder) result.getTag();
    final RelativeLayout expandedLayout = holder.getExpandedLayout();
    stretchDownAnimation.setAnimationListener(new Animation.AnimationListener()
    {
      
      @Override
      public void onAnimationStart(Animation animation)
      {
        expandedLayout.setVisibility(View.VISIBLE);
        setExpandedColors(holder.getCollapsedLayout(), parentActivity.getResources(), holder.getGuideNameView(), holder.getGotoButton(), holder.getDownloadButton(), holder.getDownloadThrobber());
      }
      
      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
      
      @Override
      public void onAnimationEnd(Animation animation)
      {
      }
    });
    expandedLayout.startAnimation(stretchDownAnimation);
    expandedView = result;
  }
  
  /**
   * Caches one row's child views and the guide it currently shows, so getView and the animation
   * callbacks skip repeated findViewById lookups.
   */
  private class ViewHolder
  {
    private final TextView guideNameView;
    private final TextView distanceView;
    private final ImageButton gotoButton;
    private final ImageButton downloadButton;
    private final ImageView guideImage;
    private final TextView guideLongDescription;
    private final RelativeLayout expandedLayout;
    private final ProgressBar downloadThrobber;
    private final RelativeLayout collapsedLayout;
    /**
     * The only mutable field: rebinding a recycled row changes it through setGuide.
     */
    private Guide guide;

    public ViewHolder(TextView guideNameView, TextView distanceView, ImageButton gotoButton, ImageButton downloadButton, ImageView guideImage, TextView guideLongDescription, RelativeLayout expandedLayout, ProgressBar downloadThrobber, 
        RelativeLayout collapsedLayout, Guide guide)
    {
      super();
      this.guideNameView = guideNameView;
      this.distanceView = distanceView;
      this.gotoButton = gotoButton;
      this.downloadButton = downloadButton;
      this.guideImage = guideImage;
      this.guideLongDescription = guideLongDescription;
      this.expandedLayout = expandedLayout;
      this.downloadThrobber = downloadThrobber;
      this.collapsedLayout = collapsedLayout;
      this.guide = guide;
    }

    public ProgressBar getDownloadThrobber()
    {
      return downloadThrobber;
    }

    
    public TextView getGuideNameView()
    {
      return guideNameView;
    }

    public TextView getDistanceView()
    {
      return distanceView;
    }

    public ImageButton getGotoButton()
    {
      return gotoButton;
    }

    public ImageButton getDownloadButton()
    {
      return downloadButton;
    }

    public ImageView getGuideImage()
    {
      return guideImage;
    }

    public TextView getGuideLongDescription()
    {
      return guideLongDescription;
    }

    public RelativeLayout getExpandedLayout()
    {
      return expandedLayout;
    }

    public RelativeLayout getCollapsedLayout()
    {
      return collapsedLayout;
    }
    
    public Guide getGuide()
    {
      return guide;
    }
    
    public void setGuide(Guide guide)
    {
      this.guide = guide;
    }
  }
}
