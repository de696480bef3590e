/*
 * Static helpers that the screen recorder's screens and components call directly: sharing text,
 * videos and images through the system chooser, deleting recorded pictures and videos from the app
 * database, the media store and disk, decoding downscaled bitmaps, scheduling and cancelling
 * broadcast alarms, and showing dialogs and the soft keyboard. The rating prompt is the main
 * shared state. showRateDialogIfNeeded stores a start date under pref_guide_rate_dialog_date,
 * getDaysSince turns it into whole days, and showRateDialog with updateRateDialogTips turns off
 * per-stage flags so a stage's prompt is not repeated. Two day-change checks each keep their own
 * last-time preference and rewrite it when the calendar date moves. Many methods print exceptions
 * and return a default instead of throwing.
 */
package screen.recorder.utils;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import screen.recorder.utils.ToastMaker;
import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.storage.FileUtils;
import screen.recorder.database.DaoUtil;
import screen.recorder.modules.settings.FeedbackLauncher;
import screen.recorder.modules.settings.ReportErrorInfoActivity;

/**
 * Utils for app, contains common handlers
 */
public class AppUtils {
  /**
   * Log tag used by the version lookups and the rate-dialog day log.
   */
  private static final String TAG = "a";

  /**
   * sharing plain text with other apps
   */
  public static void shareText(Context context, String shareText) {
    // Any failure while building or starting the chooser is printed and swallowed, so the caller
    // gets no signal that nothing was shown.
    try {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
      // The chooser is the intent actually started, so it needs FLAG_ACTIVITY_NEW_TASK itself;
      // that is what lets a non-Activity context, such as an application or service context, start
      // it.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(chooser);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * The chooser opens later, from the scan callback, not before this method returns.
   */
  public static void shareVideo(final Context context, final String _id, String filePath) {
    // Scanning first gives a MediaStore content Uri to share instead of a raw path. The callback
    // receives a null uri if the scan failed; the file is then shared through the app's provider.
    MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(final String path, Uri uri) {
        try {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("video/*");
          if (uri == null) {
            // The authority must match the FileProvider declared for the app, and the path must
            // lie under one of that provider's configured roots, or getUriForFile throws
            // IllegalArgumentException, which the catch below prints.
            uri = FileProvider.getUriForFile(context, "screen.recorder.fileProvider", new File(path));
            // The read grant is added only for the provider Uri; a MediaStore Uri returned by the
            // scan is shared without it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          intent.putExtra(Intent.EXTRA_STREAM, uri);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

          Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
          chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(chooser);
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    });
  }

  public static void showSoftInput(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(view, 0);
    }

  }

  /**
   * Builds and shows the five-star rating dialog. Stars one to three open ReportErrorInfoActivity,
   * and stars four and five call FeedbackLauncher.launch. When showAgain is true, the flag for the
   * current stage is cleared through updateRateDialogTips, using the days since
   * pref_guide_rate_dialog_date. Any exception while building it is printed and the dialog is then
   * not shown.
   */
  public static void showRateDialog(final Context context, final boolean showAgain) {
    try {
      View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rate_new, null);
      // No inflated view means no dialog, and nothing is logged.
      if (contentView == null) {
        return;
      }

      final Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
      dialog.setContentView(contentView);
      dialog.setCanceledOnTouchOutside(true);
      Window window = dialog.getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      // The width comes from a fixed dimension; the height wraps the content, and the window is
      // centred with a 30% dim behind it.
      attributes.width = context.getResources().getDimensionPixelSize(R.dimen.dimen_730);
      // FLAG_DIM_BEHIND makes dimAmount take effect.
      attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
      attributes.gravity = Gravity.CENTER;
      attributes.dimAmount = 0.3F;
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setAttributes(attributes);

      final ImageView quitButton = (ImageView) contentView.findViewById(R.id.btn_quit);
      // The quit button is drawn at half opacity.
      quitButton.setAlpha(0.5F);
      quitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          // With showAgain, the stage flag was already cleared when the dialog was shown, so this
          // writes the same value again.
          if (showAgain) {
            updateRateDialogTips(AppUtils.getDaysSince(context, "pref_guide_rate_dialog_date"), context);
          }

        }
      });

      final View placeholderView = contentView.findViewById(R.id.view_placeholder);
      final LottieAnimationView animationView = contentView.findViewById(R.id.animation_view);

      // When the Lottie animation finishes, it is made INVISIBLE, which keeps its space in the
      // layout, and the placeholder view is shown in its place.
      animationView.addAnimatorListener(new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          placeholderView.setVisibility(View.VISIBLE);
          animationView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });

      final ImageView star1 = contentView.findViewById(R.id.item1);
      final ImageView star2 = contentView.findViewById(R.id.item2);
      final ImageView star3 = contentView.findViewById(R.id.item3);
      final ImageView star4 = contentView.findViewById(R.id.item4);
      final ImageView star5 = contentView.findViewById(R.id.item5);
      // Only the fifth star gets the scale animation; it is cleared again when the dialog is
      // dismissed.
      Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.d_rate_bg_scale_anim);
      star5.setAnimation(scaleAnimation);
      // Each star's listener fills that star and the ones before it and empties the rest. For
      // example, a tap on star three shows three filled stars and two empty ones.
      star1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          star1.setImageResource(R.drawable.ic_star);
          star2.setImageResource(R.drawable.ic_star_empty);
          star3.setImageResource(R.drawable.ic_star_empty);
          star4.setImageResource(R.drawable.ic_star_empty);
          star5.setImageResource(R.drawable.ic_star_empty);
          // The 100 ms delay lets the filled stars draw before the dialog closes. The click event
          // is logged at tap time, before the delayed action runs.
          star1.postDelayed(new Runnable() {
            @Override
            public void run() {
              dialog.dismiss();

              try {
                Intent intent = new Intent(context, ReportErrorInfoActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }, 100L);
          AnalyticsLogger.logEvent(context, "rate_dialog_click_1");
        }
      });
      star2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          star1.setImageResource(R.drawable.ic_star);
          star2.setImageResource(R.drawable.ic_star);
          star3.setImageResource(R.drawable.ic_star_empty);
          star4.setImageResource(R.drawable.ic_star_empty);
          star5.setImageResource(R.drawable.ic_star_empty);
          star1.postDelayed(new Runnable() {
            @Override
            public void run() {
              dialog.dismiss();

              try {
                Intent intent = new Intent(context, ReportErrorInfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }, 100L);
          AnalyticsLogger.logEvent(context, "rate_dialog_click_2");
        }
      });
      star3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          star1.setImageResource(R.drawable.ic_star);
          star2.setImageResource(R.drawable.ic_star);
          star3.setImageResource(R.drawable.ic_star);
          star4.setImageResource(R.drawable.ic_star_empty);
          star5.setImageResource(R.drawable.ic_star_empty);
          star1.postDelayed(new Runnable() {
            @Override
            public void run() {
              dialog.dismiss();

              try {
                Intent intent = new Intent(context, ReportErrorInfoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          }, 100L);
          AnalyticsLogger.logEvent(context, "rate_dialog_click_3");
        }
      });


      // Four and five stars go to FeedbackLauncher instead of the error report screen.
      star4.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          star1.setImageResource(R.drawable.ic_star);
          star2.setImageResource(R.drawable.ic_star);
          star3.setImageResource(R.drawable.ic_star);
          star4.setImageResource(R.drawable.ic_star);
          star5.setImageResource(R.drawable.ic_star_empty);
          star1.postDelayed(new Runnable() {
            @Override
            public void run() {
              dialog.dismiss();
              FeedbackLauncher.launch(context);
            }
          }, 100L);
          AnalyticsLogger.logEvent(context, "rate_dialog_click_4");
        }
      });



      View.OnClickListener star5ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          star1.setImageResource(R.drawable.ic_star);
          star2.setImageResource(R.drawable.ic_star);
          star3.setImageResource(R.drawable.ic_star);
          star4.setImageResource(R.drawable.ic_star);
          star5.setImageResource(R.drawable.ic_star);
          star1.postDelayed(new Runnable() {
            @Override
            public void run() {
              dialog.dismiss();
              FeedbackLauncher.launch(context);
            }
          }, 100L);
          AnalyticsLogger.logEvent(context, "rate_dialog_click_5");
        }
      };
      star5.setOnClickListener(star5ClickListener);

      // Runs on every dismissal: quit, any star's delayed action, or a touch outside, since
      // canceledOnTouchOutside is true. It stops the animation and detaches the star listeners so
      // a later tap does nothing. It also logs rate_dialog_quit, so a star tap logs both its click
      // event and the quit event.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          if (animationView != null) {
            animationView.cancelAnimation();
            animationView.removeAllAnimatorListeners();
          }

          if (star1 != null) {
            star1.setOnClickListener(null);
          }

          if (star2 != null) {
            star2.setOnClickListener(null);
          }

          if (star3 != null) {
            star3.setOnClickListener(null);
          }

          if (star4 != null) {
            star4.setOnClickListener(null);
          }

          if (star5 != null) {
            star5.setOnClickListener(null);
            star5.clearAnimation();
          }

          AnalyticsLogger.logEvent(context, "rate_dialog_quit");
        }
      });

      // Clearing the stage flag as the dialog is shown means showRateDialogIfNeeded will not show
      // it again for that stage, whatever the user then does.
      if (showAgain) {
        updateRateDialogTips(AppUtils.getDaysSince(context, "pref_guide_rate_dialog_date"), context);
      }

      dialog.show();
      AnalyticsLogger.logEvent(context, "rate_dialog_show");
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  //sort video list by timestamp, newest first
  public static void sortVideos(List<Video> list) {
    // Sorts in place with the newest dateAdded first. Comparing with > and < rather than
    // subtracting avoids overflow when a long difference is cast to int. Equal timestamps return
    // 0, and because Collections.sort is stable, they keep their original order.
    Collections.sort(list, new Comparator<Video>() {
      @Override
      public int compare(Video video1, Video video2) {
        long time1 = video1.dateAdded;
        long time2 = video2.dateAdded;
        if (time1 > time2) {
          return -1;
        } else {
          return time1 < time2 ? 1 : 0;
        }
      }
    });
  }

  //vibrate to alert users
  public static void vibrate(Context context) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator.hasVibrator()) {
      // A single one-second vibration, only on devices that report a vibrator.
      vibrator.vibrate(1000L);
    }

  }

  //compute a power-of-two sample size for decoding a bitmap
  public static int calculateInSampleSize(BitmapFactory.Options option, int reqWidth, int reqHeight) {
    // Doubles the sample size while the half-size image, divided by it, still meets the request on
    // both sides, so the decoded sides stay at or above the request. Example: for a 4000x3000
    // image and a 1000x750 request, the halves are 2000 and 1500. Size 1 passes, giving 2. Size 2
    // gives 1000 and 750 and still passes, giving 4. Size 4 gives 500, below 1000, so it stops and
    // returns 4, which decodes to 1000x750.
    int inSampleSize = 1;
    // A zero requested width or height means no downscaling.
    if (reqWidth != 0 && reqHeight != 0) {
      int height = option.outHeight;
      int width = option.outWidth;
      // An image already within the request on both sides keeps sample size 1.
      if (height > reqHeight || width > reqWidth) {
        int halfHeight = height / 2;

        int halfWidth;
        for (halfWidth = width / 2; halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth; inSampleSize *= 2) {
          ;
        }
      }

      return inSampleSize;
    } else {
      return 1;
    }
  }

  //check if a new day has started since the stored time, used for showing the subscribe dialog once per day
  public static boolean isNewDayForSubscription(Context context) {
    // Returns true at most once per local calendar day. The first call ever stores the current
    // time and returns true.
    long lastTime = (Long) PrefsHelper.getPref(context, "pref_can_show_sub_in_next_day", -1L);
    if (lastTime == -1L) {
      PrefsHelper.putPref(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());
      return true;
    } else {
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // Formatting to yyyy-MM-dd and parsing back truncates the stored instant to local
        // midnight, so only calendar dates are compared, not hours.
        Date lastDate = format.parse(format.format(new Date(lastTime)));
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(lastDate);
        String todayText = format.format(new Date());
        Date todayDate = format.parse(todayText);
        Calendar today = Calendar.getInstance();
        today.setTime(todayDate);
        boolean isAfter = today.after(lastDay);
        if (isAfter) {
          PrefsHelper.putPref(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());
          return true;
        }

        // A stored date later than today, as after the clock is set back, is reset to now so the
        // count restarts from today; this call still returns false.
        if (today.before(lastDay)) {
          PrefsHelper.putPref(context, "pref_can_show_sub_in_next_day", System.currentTimeMillis());
        }

        return false;
      } catch (Exception e) {
        e.printStackTrace();
        // A parse failure returns false and leaves the stored time unchanged.
        return false;
      }
    }
  }

  //cancel a broadcast alarm
  public static void cancelAlarm(Context context, int notifyId, int notificationType, String action) {
    try {
      Intent intent = new Intent(action);
      // AlarmManager.cancel removes only an alarm whose PendingIntent matches this one, so the
      // action and request code must be the ones used when scheduling. Extras do not take part in
      // intent matching, so the trigger_time extra that setRepeatingAlarm adds need not be
      // repeated. notificationType is passed as the PendingIntent flags.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, intent, notificationType);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  //to Resize a bitmap
  public static Bitmap decodeSampledBitmap(String path, int width, int height) {

    // Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
    // without allocating pixels; the second decodes at the computed sample size.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inSampleSize = calculateInSampleSize(options, width, height);
    // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inJustDecodeBounds = false;

    // BitmapFactory returns null if the file is missing or cannot be decoded.
    return BitmapFactory.decodeFile(path, options);
  }

  /**
   * Returns false and changes nothing when storage permissions are missing, the picture or its url
   * is null or empty, or the file does not exist. Otherwise it deletes the database row by url,
   * then the MediaStore entry by its _data path, then the file itself. The result reflects only
   * the database delete.
   */
  public static boolean deletePicture(Context context, Picture picture) {
    if(!PermissionHelper.hasAllPermissions(context, PermissionHelper.STORAGE_PERMISSIONS)){
      return false;
    }
    if (picture != null && !TextUtils.isEmpty(picture.url)) {
      File file = new File(picture.url);
      if (!file.exists()) {
        return false;
      } else {
        boolean deleted = DaoUtil.deleteData(context, "Picture", "url =? ", new String[]{String.valueOf(picture.url)});

        try {
          // A MediaStore failure is printed and does not stop the file from being deleted.
          context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{picture.url});
        } catch (Exception e) {
          e.printStackTrace();
        }

        FileUtils.deleteFile(file);
        return deleted;
      }
    } else {
      return false;
    }
  }

  /**
   * Uses the same guards as deletePicture, but the database row is removed by video id, and the
   * MediaStore entry is removed on a separate thread.
   */
  public static boolean deleteVideo(final Context context, final Video video) {
    if(!PermissionHelper.hasAllPermissions(context, PermissionHelper.STORAGE_PERMISSIONS)){
      return false;
    }
    if (video != null && !TextUtils.isEmpty(video.url)) {
      File file = new File(video.url);
      if (!file.exists()) {
        return false;
      } else {
        boolean deleted = DaoUtil.deleteData(context, "Video", "video_id=?", new String[]{String.valueOf(video.id)});
        if (deleted) {
          // The toast is shown only when the database row was removed.
          ToastMaker.makeText(context, context.getString(R.string.video_delete_tip), Toast.LENGTH_SHORT).show();
        }

        (new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{video.url});
            } catch (Exception e) {
              e.printStackTrace();
            }

          }
        })).start();
        // The file is deleted on the calling thread, possibly before the background MediaStore
        // delete has run. The return value reflects only the database delete.
        FileUtils.deleteFile(file);
        return deleted;
      }
    } else {
      return false;
    }
  }

  public static void setRepeatingAlarm(Context context, long triggerTime, long interval, int requestCode, int flags, String action) {
    try {
      Intent intent = new Intent(action);
      // The receiver gets the first scheduled time as the long extra trigger_time on every repeat,
      // not the time of the current firing.
      intent.putExtra("trigger_time", triggerTime);
      // The caller's flags decide whether an existing matching PendingIntent is reused, updated or
      // replaced.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // RTC_WAKEUP: triggerTime is wall-clock milliseconds.
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static String getCurrentDateTime() {
    Date now = new Date();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Local time as yyyy-MM-dd HH:mm:ss. getDaysSince parses stored values of this form by their
    // leading yyyy-MM-dd.
    return format.format(now).trim();
  }

  //get device info in this method
  public static String getDeviceInfo(Context context) {
    // Returns "" if any step fails, and in that case leaves the cached pref_device_info unchanged.
    // logRecordError later sends that cached value.
    String info = "";

    try {
      int sdkInt = Build.VERSION.SDK_INT;
      String model = Build.MODEL;
      String versionName = getVersionName(context);
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      windowManager.getDefaultDisplay().getMetrics(metrics);
      int width = metrics.widthPixels;
      int height = metrics.heightPixels;
      String size = width + "x" + height;
      // For example, "[ScreenRecorder / Android :  / <model> / 33 / 1080x2340 / <version>]". A
      // null version name from getVersionName appears as the text null.
      StringBuffer buffer = new StringBuffer("[ScreenRecorder / Android :  / " + model + " / " + sdkInt + " / " + size + " / " + versionName + "]");
      info = buffer.toString();
      PrefsHelper.putPref(context, "pref_device_info", info);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return info;
  }

  /**
   * Returns the whole days from the date stored under key to today, or 0 when the key is missing,
   * the stored date is in the future, or parsing fails.
   */
  public static int getDaysSince(Context context, String key) {
    int days = 0;
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      String now = getCurrentDateTime();
      // The default is the current time, so a missing key gives a zero difference.
      String stored = (String) PrefsHelper.getPref(context, key, (Object) AppUtils.getCurrentDateTime());
      // Parsing with the date-only pattern reads just the leading "yyyy-MM-dd" and ignores the
      // time part. The difference is therefore whole calendar days, e.g. a value stored three days
      // earlier gives 3 whatever the hour. It is rounded, as a daylight-saving change makes a day
      // an hour shorter or longer.
      Date nowDate = format.parse(now);
      Date storedDate = format.parse(stored);
      long diff = nowDate.getTime() - storedDate.getTime();
      // A stored date after today gives 0 rather than a negative count.
      if (diff < 0L) {
        return days;
      }

      days = (int) Math.round(diff / 86400000.0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return days;
  }

  @SuppressWarnings("TryFinallyCanBeTryWithResources")
  public static String readAssetFile(Context context, String path) {
    // Each line, including the last, gets a trailing \n. So \r\n endings come out as \n, and a
    // file without a final newline gains one. On a read failure it returns what was read so far,
    // or "" if the open failed.
    String str = "";
    InputStreamReader isr = null;
    BufferedReader br = null;
    try {
      isr = new InputStreamReader(context.getResources().getAssets().open(path));
      br = new BufferedReader(isr);
      String line;
      while ((line = br.readLine()) != null) {
        str = str + line + "\n";
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // Closing the BufferedReader also closes the wrapped reader, so the second close has
        // nothing left to do.
        if (br != null) {
          br.close();
        }
        if(isr!=null){
          isr.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return str;
  }

  /**
   * The dialog is already showing when it is returned; the caller keeps it for dismissing.
   */
  public static Dialog showDialog(Context context, View view) {
    final Dialog dialog = new Dialog(context, R.style.my_dialog);
    dialog.setContentView(view);
    setupDialogWindow(context, dialog);
    dialog.show();
    return dialog;
  }

  /**
   * Same call as showDialog.
   */
  public static Dialog showCenteredDialog(Context context, View view) {
    return showDialog(context, view);
  }

  /**
   * Shows the dialog as well, since it forwards to showDialog.
   */
  public static Dialog createDialog(Context context, View view) {
    return showDialog(context, view);
  }

  /**
   *
   * @param context
   * @return version
   */
  public static int getVersionCode(Context context) {
    try {
      // -1 when the app's own package cannot be looked up.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, ex.getMessage());
      return -1;
    }
  }

  /**
   * 获取当前apk的版本号
   * @param context
   * @return versionName
   */
  public static String getVersionName(Context context) {
    try {
      // null on failure; getDeviceInfo then prints it as the text null.
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      Log.e(TAG, ex.getMessage());
      return null;
    }
  }

  /**
   * The first call stores the current time as the start date, which gives 0 days and no dialog.
   * Stage one is day 1, stage two is day 3, and stage three is day 7 or later; days 0, 2, 4, 5 and
   * 6 show nothing. Example: started on a Monday and opened on Thursday gives 3 days, so the
   * dialog shows if pref_is_show_rate_dialog_tip2 is still true.
   */
  public static void showRateDialogIfNeeded(Activity activity) {
    String storedDate = (String) PrefsHelper.getPref(activity, "pref_guide_rate_dialog_date", "");
    if (TextUtils.isEmpty(storedDate)) {
      PrefsHelper.putPref(activity, "pref_guide_rate_dialog_date", getCurrentDateTime());
    }

    int days = getDaysSince(activity, "pref_guide_rate_dialog_date");
    Log.d(TAG, "min  =  " + days);
    if (1 <= days && days < 2) {
      // Each stage flag defaults to true and is turned off by showRateDialog through
      // updateRateDialogTips.
      if ((Boolean) PrefsHelper.getPref(activity, "pref_is_show_rate_dialog_tip1", true)) {
        showRateDialog(activity, true);
      }
    } else if (3 <= days && days < 4) {
      if ((Boolean) PrefsHelper.getPref(activity, "pref_is_show_rate_dialog_tip2", true)) {
        showRateDialog(activity, true);
      }
    } else if (days >= 7) {
      if ((Boolean) PrefsHelper.getPref(activity, "pref_is_show_rate_dialog_tip3", true)) {
        showRateDialog(activity, true);
      }
    }

  }

  public static void hideSoftInput(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if(imm != null){
      // Uses the view's window token, so the view should be attached to the window that holds
      // input focus.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

  }

  /**
   * Same call as hideSoftInput.
   */
  public static void hideKeyboard(View view) {
    hideSoftInput(view);
  }

  /**
   * Any failure to find the package counts as not installed. From API 30, the lookup sees only
   * packages visible to this app.
   */
  public static boolean isAppInstalled(Context context, String packageName) {
    PackageInfo info = null;
    try {
      info = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
    }

    return info != null;
  }

  /**
   * Works the same way as isNewDayForSubscription but keeps pref_last_time, so each check has its
   * own day and neither uses up the other's.
   */
  public static boolean isNewDaySinceLastTime(Context context) {
    long lastTime = (Long) PrefsHelper.getPref(context, "pref_last_time", -1L);
    if (lastTime == -1L) {
      PrefsHelper.putPref(context, "pref_last_time", System.currentTimeMillis());
      return true;
    } else {
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Date lastDate = format.parse(format.format(new Date(lastTime)));
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(lastDate);
        String todayText = format.format(new Date());
        Date todayDate = format.parse(todayText);
        Calendar today = Calendar.getInstance();
        today.setTime(todayDate);
        boolean isAfter = today.after(lastDay);
        if (isAfter) {
          PrefsHelper.putPref(context, "pref_last_time", System.currentTimeMillis());
          return true;
        }

        if (today.before(lastDay)) {
          PrefsHelper.putPref(context, "pref_last_time", System.currentTimeMillis());
        }

        return false;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
  }

  /**
   * A service counts as running only when its component name matches and it runs in this app's
   * process; a match in another process is ignored. From API 26, getRunningServices reports only
   * the caller's own services.
   */
  public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
    ComponentName serviceName = new ComponentName(ctx, serviceClass);
    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> serList = activityManager != null ? activityManager.getRunningServices(Integer.MAX_VALUE) : null;
    if (serList == null) {
      return false;
    } else {
      boolean running = false;
      Iterator<ActivityManager.RunningServiceInfo> iter = serList.iterator();
      while (iter.hasNext()) {
        ActivityManager.RunningServiceInfo info = iter.next();
        if (info.service.equals(serviceName) && info.pid == android.os.Process.myPid()) {
          running = true;
        }
      }

      return running;
    }
  }

  /**
   * Sends whatever device and record info were last cached, or empty strings when nothing was
   * stored.
   */
  public static void logRecordError(Context context) {
    try {
      Bundle bundle = new Bundle();
      String deviceInfo = (String) PrefsHelper.getPref(context, "pref_device_info", "");
      bundle.putString("pref_device_info", deviceInfo);
      String recordInfo = (String) PrefsHelper.getPref(context, "pref_record_info", "");
      bundle.putString("pref_record_info", recordInfo);
      AnalyticsLogger.logEventWithParams(context, "event_record_error", bundle);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Day 1 clears stage one, days 2 to 3 clear stage two, and day 6 or later clears all three
   * stages; days 0, 4 and 5 clear nothing. Example: the stage-three dialog at day 7 clears every
   * flag, so no stage shows again.
   */
  private static void updateRateDialogTips(int days, Context context) {
    if (1 <= days && days < 2) {
      PrefsHelper.putPref(context, "pref_is_show_rate_dialog_tip1", false);
    } else if (2 <= days && days < 4) {
      PrefsHelper.putPref(context, "pref_is_show_rate_dialog_tip2", false);
    } else if (days >= 6) {
      PrefsHelper.putPref(context, "pref_is_show_rate_dialog_tip1", false);
      PrefsHelper.putPref(context, "pref_is_show_rate_dialog_tip2", false);
      PrefsHelper.putPref(context, "pref_is_show_rate_dialog_tip3", false);
    }

  }

  /**
   * A null dialog is ignored. Applies the same centred, 30%-dimmed, wrap-height layout as the
   * rating dialog, with the common dialog width.
   */
  public static void setupDialogWindow(Context context, Dialog dialog) {
    if (dialog != null) {
      Window window = dialog.getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.width = context.getResources().getDimensionPixelSize(R.dimen.dm_common_dlg_w);
      attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
      attributes.gravity = Gravity.CENTER;
      attributes.dimAmount = 0.3F;
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setAttributes(attributes);
    }

  }

  public static void scheduleWakeUpAlarm(Context context) {
    // Cancelling with the same request code and action first keeps only one wake-up alarm
    // registered. From API 31 a PendingIntent must also say whether it is mutable.
    cancelAlarm(context, 1003, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP");
    // 43200000 ms is 12 hours. The first trigger is the current time, so the alarm fires right
    // away and then every 12 hours.
    setRepeatingAlarm(context, System.currentTimeMillis(), 43200000L, 1003, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP");
  }

  /**
   * A null, empty or missing path does nothing. Unlike the other share helpers, the chooser start
   * is not wrapped in a try, so its exceptions reach the caller.
   */
  public static void shareImage(Context context, String path) {
    if (path != null && !path.equals("")) {
      File file = new File(path);
      if (!file.exists()) {
        return;
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      if (Build.VERSION.SDK_INT >= 24) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, "screen.recorder.fileProvider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
      } else {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      }

      intent.setType("image/jpg");
      Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
      // setFlags replaces any flags the chooser intent already had with FLAG_ACTIVITY_NEW_TASK
      // alone.
      chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(chooser);
    }

  }
}
