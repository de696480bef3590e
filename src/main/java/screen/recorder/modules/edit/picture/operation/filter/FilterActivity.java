/*
 * Lets the user pick one of several GPU colour filters for a single picture, preview it, and on
 * confirm write the filtered image to a temp file in the background and hand its path back to the
 * caller. onCreate resolves the picture path, initViews wires the filter tiles, and loadPicture
 * decodes the picture into originalBitmap, sampled to the preview's size and rotated by its EXIF
 * angle. Each tile click renders originalBitmap through GpuFilters.applyFilter into filteredBitmap
 * and shows it. Confirm passes filteredBitmap to SaveFilterTask, whose file goes to returnResult.
 * Every exit path recycles the shared bitmaps and finishes with RESULT_OK or RESULT_CANCELED.
 */
package screen.recorder.modules.edit.picture.operation.filter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.base.BaseActivity;
import screen.recorder.base.image.picker.data.ExifRotationHelper;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.screenshot.ScreenShotManager;
import screen.recorder.utils.AppUtils;

public class FilterActivity extends BaseActivity
{
    private FilterClickListener clickListener;
    private String picturePath;
    /**
     * Built once, on the first showProgressDialog call, and reused by later calls.
     */
    private Dialog progressDialog;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private SaveFilterTask saveTask;
    private ImageView imageView;
    /**
     * Starts as the same object as originalBitmap and stays so after a "no filter" tap; it is
     * replaced by a new bitmap on each filter tap.
     */
    private Bitmap filteredBitmap;
    private Bitmap originalBitmap;
    private View selectedView;
    /**
     * Set on every handled tile click: true for the filter tiles, false for cancel and confirm, so
     * it tells the code after the switch whether to update the preview and the selection border.
     */
    private boolean filterChanged = false;
    /**
     * True once a real filter is chosen; confirm saves only then, otherwise it ends as a cancel.
     */
    private boolean useFilter = false;
    
    /**
     * Caller receives RESULT_CANCELED with an empty intent; the bitmaps are released before
     * finish.
     */
    private void cancelAndFinish()
    {
        setResult(Activity.RESULT_CANCELED, new Intent());
        recycleBitmaps();
        
        finish();
    }
    
    private  void dismissProgressDialog()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
    
    /**
     * Every tile and button shares one listener, which tells them apart by view id.
     */
    private void initViews()
    {
        clickListener = new FilterClickListener();
        findViewById(R.id.item_no_filter).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_1977).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_amaro).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_brannan).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_insta_febby).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_insta_hudson).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_insta_xpro).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_instant).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_insta_walden).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_cancel).setOnClickListener(clickListener);
        findViewById(R.id.item_filter_confirm).setOnClickListener(clickListener);
        imageView = findViewById(R.id.image_filter);
        // The "no filter" tile starts as selected, so the first filter tap clears its border.
        selectedView = findViewById(R.id.item_no_filter);
    }
    
    private void loadPicture(final String path)
    {
        try
        {
            // The decode is posted so that imageView's width and height are read after layout, not
            // inside onCreate, where an unmeasured view reports zero; that size bounds the sampled
            // decode.
            imageView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int orientation = ExifRotationHelper.readPictureDegree(path);
                        originalBitmap = AppUtils.decodeSampledBitmap(path, imageView.getWidth(), imageView.getHeight());
                        
                        // A failed decode ends the activity at once, so filter taps never run on a
                        // missing source.
                        if (originalBitmap == null)
                        {
                            Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
                            finish();
                            
                            return;
                        }
                        
                        // The EXIF angle is applied once here, so each later filter works on an
                        // upright image.
                        if (orientation != 0)
                            originalBitmap = ExifRotationHelper.rotateBitmap(originalBitmap, orientation);
                        
                        filteredBitmap = originalBitmap;
                        imageView.setImageBitmap(originalBitmap);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    
    /**
     * A null file means the save produced nothing and is treated as a cancel. Otherwise the
     * absolute path goes back under "temp_picture_path".
     */
    private void returnResult(File tempFile)
    {
        if (tempFile == null)
        {
            cancelAndFinish();
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("temp_picture_path", tempFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, intent);
            recycleBitmaps();
            
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_Filter_success");
            
            finish();
        }
    }
    
    /**
     * Runs only just before finish. The view lets go of these bitmaps first, so a redraw before
     * the screen goes draws no recycled bitmap.
     */
    private void recycleBitmaps()
    {
        imageView.setImageDrawable(null);
        
        if (originalBitmap != null && !originalBitmap.isRecycled())
        {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        
        // When no filter was applied, filteredBitmap is the same object as originalBitmap, which
        // was recycled just above; the isRecycled check stops a second recycle.
        if (filteredBitmap != null && !filteredBitmap.isRecycled())
        {
            filteredBitmap.recycle();
            filteredBitmap = null;
        }
    }
    
    /**
     * Shows filteredBitmap, which is null when GpuFilters.applyFilter failed; in that case a toast
     * is shown and the previous image stays on screen.
     */
    private void showFilteredPreview()
    {
        try
        {
            if (filteredBitmap == null)
            {
                Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
                return;
            }
            
            imageView.setImageBitmap(filteredBitmap);
            imageView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.image_load_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The dialog cannot be dismissed by the user, and back presses are ignored, so the user cannot
     * leave while a save is running.
     */
    private  void showProgressDialog()
    {
        if (progressDialog == null)
        {
            View progressLayout = View.inflate(getApplicationContext(), R.layout.dialog_incompatible_format_progress, null);
            
            // If the layout cannot be inflated, no dialog is created and the save continues
            // without one.
            if (progressLayout == null)
                return;
            
            progressDialog = AppUtils.createDialog(this, progressLayout);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        
        progressDialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_filters);
        
        // With no intent, the first picture selected in PictureRepository is used; with an intent,
        // the path comes from its "picture_path" extra.
        final Intent intent = getIntent();
        
        if (intent == null)
            this.picturePath = PictureRepository.getInstance().getSelectedImages().get(0).path;
        else
            this.picturePath = intent.getStringExtra("picture_path");
        
        initViews();
        loadPicture(picturePath);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // cancel(true) asks the running task to interrupt its background work.
        if (saveTask != null)
            saveTask.cancel(true);
        
        clickListener = null;
    }
    
    @Override
    public void onBackPressed()
    {
        // disable
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Cancel and confirm end the activity; every other tile swaps the preview and moves the
     * selection border to itself.
     */
    private class FilterClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // the numbers are filter indices of GpuFilters.createFilter
            switch (view.getId())
            {
                case R.id.item_no_filter:
                    filterChanged = true;
                    useFilter = false;
                    // No new bitmap is made; the preview goes back to the decoded original.
                    filteredBitmap = originalBitmap;
                    break;
                case R.id.item_filter_1977:
                    filterChanged = true;
                    useFilter = true;
                    // Each filter is rendered from originalBitmap, never from the last result, so
                    // filters do not stack: tapping Amaro after 1977 gives only Amaro.
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 1);
                    break;
                case R.id.item_filter_amaro:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 2);
                    break;
                case R.id.item_filter_brannan:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 3);
                    break;
                // filterChanged is cleared so the code after the switch skips the preview and the
                // border.
                case R.id.item_filter_cancel:
                    filterChanged = false;
                    cancelAndFinish();
                    
                    AnalyticsLogger.logEvent(getApplicationContext(), "ei_Filter_cancel");
                    break;
                case R.id.item_filter_confirm:
                    filterChanged = false;
                    
                    // Confirming while "no filter" is selected returns RESULT_CANCELED, since
                    // there is nothing new to save.
                    if (!useFilter)
                    {
                        cancelAndFinish();
                        return;
                    }
                    
                    try
                    {
                        // The task keeps its own reference to the bitmap being shown at this
                        // moment.
                        saveTask = new SaveFilterTask(filteredBitmap);
                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        
                        AnalyticsLogger.logEvent(getApplicationContext(), "ei_Filter_confirm");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
                        cancelAndFinish();
                    }
                    break;
                case R.id.item_filter_insta_febby:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 4);
                    break;
                case R.id.item_filter_insta_hudson:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 5);
                    break;
                case R.id.item_filter_insta_walden:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 8);
                    break;
                case R.id.item_filter_insta_xpro:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 6);
                    break;
                case R.id.item_filter_instant:
                    filterChanged = true;
                    useFilter = true;
                    filteredBitmap = GpuFilters.applyFilter(getApplicationContext(), originalBitmap, 7);
                    break;
            }
            
            // From here on, only filter tiles remain, so the cast to RoundedImageView below
            // applies only to tile views.
            if (!filterChanged)
                return;
            
            showFilteredPreview();
            
            // Border width 0 unmarks the previous tile, and 3 marks the tapped one, so only one
            // tile is outlined at a time.
            if (selectedView != null)
                ((RoundedImageView)selectedView).setBorderWidth(0.f);
            
            selectedView = view;
            ((RoundedImageView)selectedView).setBorderWidth(3.f);
        }
    }
    
    /**
     * Saves the chosen bitmap off the main thread. onPreExecute shows the progress dialog, and the
     * result is handled by either onPostExecute or onCancelled, which each release the bitmap and
     * end the activity.
     */
    private class SaveFilterTask extends AsyncTask<Void, Void, File>
    {
        private Bitmap bitmap;
        
        SaveFilterTask(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        @Override
        protected File doInBackground(Void... voids)
        {
            Log.d("ScreenShot", "doInBackground...");
            
            try
            {
                // The bitmap is written through ScreenShotManager with the "temp_" prefix; the
                // returned file becomes the result path.
                return ScreenShotManager.getInstance(getApplicationContext()).saveBitmapToPicturesFolder(bitmap, "temp_");
            }
            catch (Exception e)
            {
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a failed
                // write goes down the failure path and the null returned here is never used.
                this.cancel(true);
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(File result)
        {
            // The saved bitmap is recycled here, after the view lets go of it. By the time
            // returnResult runs, recycleBitmaps finds it already recycled.
            imageView.setImageDrawable(null);
            if (bitmap != null)
                bitmap.recycle();
            
            // The dialog is dismissed before returnResult finishes the activity, so it is not left
            // on a closing window.
            dismissProgressDialog();
            returnResult(result);
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            imageView.setImageDrawable(null);
            if (bitmap != null)
                bitmap.recycle();
            
            // The user sees a load-failed toast, a failure event is logged, and the caller
            // receives RESULT_CANCELED.
            Toast.makeText(getApplicationContext(), R.string.image_load_failed,  Toast.LENGTH_SHORT).show();
            AnalyticsLogger.logEvent(getApplicationContext(), "ei_Filter_failed");
            dismissProgressDialog();
            cancelAndFinish();
        }
        
        @Override
        protected void onPreExecute() 
        {
            // This runs on the main thread before doInBackground, so the dialog is up for the
            // whole write.
            showProgressDialog();
        }
    }
}
