/*
 * A draggable floating icon window that, on release, sorts its top-left corner into one of nine
 * screen cells, pins the icon to that cell's edge and places the arc menu window next to it. A tap
 * with no drag opens or closes the menu instead. A handler-driven timer shows the elapsed live
 * time in place of the icon and counts only while the recorder is not paused. After an idle delay
 * the icon slides partly off-screen, then dims two seconds later, and any touch restores it. The
 * icon's window params come in through setWindowParams and are read and changed in place by most
 * methods.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import cn.jzvd.JZUtils;
import screen.recorder.utils.DisplayUtils;

/**
 * Floating live icon that can be dragged, snaps to the screen edges, toggles the
 * arc menu on tap and shows the elapsed live time.
 */
public class LiveFloatMainView extends FrameLayout {

    private LiveFloatMenuView menuLayout;
    private ImageView iconView;
    private TextView timeView;

    // Positions 1..9 form a 3x3 grid: 1 left top ... 5 center ... 9 right bottom
    private int position= 6;

    /**
     * Shared singleton that supplies the window manager, the menu layout, the menu's layout params
     * and the float view this class moves.
     */
    private FloatWindowController controller;
    /**
     * Layout params of the menu window; layoutMenu writes its x, y and dimAmount before each
     * update.
     */
    private WindowManager.LayoutParams menuParams;

    /**
     * Layout params of the icon window, where x and y are its top-left corner in screen pixels;
     * stored as the given reference, so every change here goes into the caller's object.
     */
    private WindowManager.LayoutParams windowParams;



    private Context context;
    private WindowManager windowManager;

    /**
     * Chooses which set of band thresholds snapToEdge uses; updated on orientation change.
     */
    private boolean portrait=true;
    private boolean draggable=true;
    /**
     * Touch point inside this view at ACTION_DOWN, kept so the grabbed spot stays under the finger
     * while dragging.
     */
    private float downX;
    private float downY;

    /**
     * Finger position in screen pixels, with the title bar height taken off Y so it matches the
     * window's coordinates.
     */
    private float rawX;
    private float rawY;

    /**
     * Refreshed on portrait and landscape changes; used for snapping, clamping and edge hiding.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Runs the once-per-second timer ticks (what 0) and the hide and fade runnables on the thread
     * that built this view.
     */
    private RecordingTimeHandler handler = new RecordingTimeHandler();
    private int recordingMillis=0;

    /**
     * Set once a gesture passes the 20 px drag threshold and cleared on the next ACTION_DOWN; it
     * stops a tap from opening the menu at the end of a drag.
     */
    private boolean moved=false;

    /**
     * Whether the menu counts as open. Every open or close here calls setMenuState(true, position)
     * and flips this flag with it. The flag also selects the hide delay and the menu's dim amount.
     */
    private boolean menuAdded=false;
    /**
     * Idle action: pushes the icon partly past its edge, queues dimming two seconds later and
     * closes an open menu.
     */
    protected Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideIconAtEdge();
            handler.postDelayed(fadeRunnable,2000);
            if(menuAdded){
                menuAdded=false;
                menuLayout.setMenuState(true,position);
            }
        }
    };

    /**
     * Drops the icon to half opacity (128 of 255). API 16+ uses setImageAlpha, older versions fall
     * back to the int setAlpha.
     */
    protected Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconView.setImageAlpha(128);
            }
            else{
                iconView.setAlpha(128);
            }
        }
    };

    /**
     * Pulls the shared window objects from the controller, inflates the icon and timer views,
     * reads the screen size and schedules the first auto-hide for 3 s.
     */
    public LiveFloatMainView(Context context) {
        super(context);
        this.context = context;

        controller = FloatWindowController.getInstance(context);
        windowManager = controller.getWindowManager();
        menuLayout = controller.getMenuLayout();
        // 1 selects the menu window's layout params
        menuParams = controller.getLayoutParams(1);

        LayoutInflater.from(this.context).inflate(R.layout.layout_live_float_window, this);
        View container = findViewById(R.id.container);
        int containerWidth = container.getLayoutParams().width;
        int containerHeight = container.getLayoutParams().height;

        iconView = findViewById(R.id.icon_image);
        iconView.setVisibility(View.VISIBLE);

        timeView = findViewById(R.id.tv_live_time);
        timeView.setVisibility(View.GONE);
        resetIconAlpha();

        screenWidth= DisplayUtils.getScreenWidth(context);
        screenHeight= DisplayUtils.getScreenHeight(context);
        handler.postDelayed(hideRunnable,3000);

        // Posted to the menu view's queue, so the timer start and the first menu opening run after
        // this constructor has returned.
        menuLayout.post(new Runnable() {
            @Override
            public void run() {
                startRecordingTimer();
                menuLayout.addDefaultMenuItems();
                menuLayout.setMenuVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);
                menuLayout.setMenuState(true,position);
                menuAdded=true;
                updateViewLayout(controller.getFloatView(),windowParams);
                layoutMenu();
            }
        });
    }


    /**
     * Turns the icon's top-left corner into a cell number. Portrait example with a 1080 x 1920
     * screen: the top band is y < 274, the bottom band is y > 1536 and the corner split is at x <
     * 360 or x >= 720. So (100, 100) gives cell 1 and (900, 1000) gives cell 6. No branch picks 5.
     */
    private void snapToEdge(){
        int x= windowParams.x;
        int y= windowParams.y;
        if(portrait){
            if(x<=screenWidth/2){
                if(y<screenHeight/7){//LEFT TOP
                    if(x<screenWidth/3){
                        position=1;
                    }else{
                        position=2;
                    }

                }else if(y>=screenHeight/7&&y<=4*screenHeight/5){//LEFT MIDDLE
                    position=4;
                }else{//LEFT BOTTOM
                    if(x<screenWidth/3){
                        position=7;
                    }else{
                        position=8;
                    }
                }
            }else{
                if(y<screenHeight/7){//RIGHT TOP
                    if(x<2*screenWidth/3){
                        position=2;
                    }else{
                        position=3;
                    }

                }else if(y>=screenHeight/7&&y<=4*screenHeight/5){//RIGHT MIDDLE
                    position=6;
                }else{//RIGHT BOTTOM
                    if(x<2*screenWidth/3){
                        position=8;
                    }else{
                        position=9;
                    }
                }
            }
        }else{
            // Landscape uses a taller top band (y < h/5), a bottom band above 5h/7 and narrower
            // corner columns (x < w/7 on the left, x >= 5w/6 on the right).
            if(x<=screenWidth/2){
                if(y<screenHeight/5){//LEFT TOP
                    if(x<screenWidth/7){
                        position=1;
                    }else{
                        position=2;
                    }

                }else if(y>=screenHeight/5&&y<=5*screenHeight/7){//LEFT MIDDLE
                    position=4;
                }else{//LEFT BOTTOM
                    if(x<screenWidth/7){
                        position=7;
                    }else{
                        position=8;
                    }
                }
            }else{
                if(y<screenHeight/5){//RIGHT TOP
                    if(x<5*screenWidth/6){
                        position=2;
                    }else{
                        position=3;
                    }

                }else if(y>=screenHeight/5&&y<=5*screenHeight/7){//RIGHT MIDDLE
                    position=6;
                }else{//RIGHT BOTTOM
                    if(x<5*screenWidth/6){
                        position=8;
                    }else{
                        position=9;
                    }
                }
            }
        }
    }

    /**
     * Restores full opacity, which undoes fadeRunnable.
     */
    private void resetIconAlpha(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iconView.setImageAlpha(255);
        }
        else{
            iconView.setAlpha(255);
        }
    }

    /**
     * Moves the window 25 dp past its cell's edge so only part of the icon shows. Top cells get a
     * negative y, bottom cells get y below screenHeight minus the icon height, and cells 4 and 6
     * shift x instead. Cell 5 keeps its place.
     */
    private void hideIconAtEdge(){
        if(position==1){
            windowParams.y= DisplayUtils.dpToPx(context,-25);
        }else if(position==4){
            windowParams.x= DisplayUtils.dpToPx(context,-25);
        }else if(position==7){
            windowParams.y=screenHeight-iconView.getHeight()+DisplayUtils.dpToPx(context,25);
        }else if(position==3){
            windowParams.y= DisplayUtils.dpToPx(context,-25);
        }else if(position==6){
            windowParams.x=screenWidth-iconView.getWidth()+DisplayUtils.dpToPx(context,25);
        }else if(position==9){
            windowParams.y=screenHeight-iconView.getHeight()+DisplayUtils.dpToPx(context,25);
        }else if(position==2){
            windowParams.y= DisplayUtils.dpToPx(context,-25);
        }else if(position==8){
            windowParams.y=screenHeight-iconView.getHeight()+DisplayUtils.dpToPx(context,25);
        }

        if(menuAdded){
            windowParams.dimAmount=0.0f;
        }
        updateViewLayout(controller.getFloatView(),windowParams);
    }

    /**
     * Restarts the idle countdown: 5 s while the menu is open and 3 s otherwise. Nothing is
     * scheduled when the controller has no float view.
     */
    private void scheduleHide() {
        if(controller.getFloatView()==null){
            return;
        }
        if(handler!=null){
            handler.removeCallbacks(hideRunnable);
            if(menuAdded) {
                handler.postDelayed(hideRunnable,5000);
            }else{
                handler.postDelayed(hideRunnable,3000);
            }
        }
    }

    /**
     * Places the menu window against the icon and gives the menu an angle range that opens away
     * from the edge. Angles follow screen axes, where 0 points right and 90 points down. So cell 6
     * uses 90..270 (down, left, up), cell 4 uses 270..450 (up, right, down) and cell 2 uses
     * 0..180, below the top edge.
     */
    private void layoutMenu(){
        switch (position){
            case 6:{ // right middle
                // A menu width of 0 means it has not been measured yet, so a fixed offset from the
                // right edge is used. Otherwise the menu's right edge lines up with the icon's
                // right edge.
                if(menuLayout.getWidth()==0){
                    menuParams.x=screenWidth-385;
                }else{
                    menuParams.x=windowParams.x-menuLayout.getWidth()+iconView.getWidth();
                }
                // Centres the menu vertically on the icon.
                menuParams.y=windowParams.y+iconView.getHeight()/2-menuLayout.getHeight()/2;
                menuLayout.updateMenuPosition(90,270,position);
                break;
            }
            case 4:{ // left middle
                menuParams.x=windowParams.x+DisplayUtils.dpToPx(context,5);
                menuParams.y=windowParams.y+iconView.getHeight()/2-menuLayout.getHeight()/2;
                menuLayout.updateMenuPosition(270,270+180,position);
                break;
            }
            case 2:{ // top middle
                menuParams.x=windowParams.x+iconView.getWidth()/2-menuLayout.getWidth()/2;
                menuParams.y=windowParams.y;
                menuLayout.updateMenuPosition(0,180,position);
                break;
            }
            case 8:{ // bottom middle
                menuParams.x=windowParams.x+iconView.getWidth()/2-menuLayout.getWidth()/2;
                menuParams.y=windowParams.y-menuLayout.getHeight()+iconView.getHeight();
                menuLayout.updateMenuPosition(180,360,position);
                break;
            }
            case 1:{ // left top
                menuParams.x=windowParams.x;
                menuParams.y=windowParams.y;
                menuLayout.updateMenuPosition(0,90,position);
                break;
            }
            case 7:{ // left bottom
                menuParams.x=windowParams.x;
                menuParams.y=windowParams.y-menuLayout.getHeight()+iconView.getHeight();
                menuLayout.updateMenuPosition(270,360,position);
                break;
            }
            case 3:{ // right top
                menuParams.x=windowParams.x-menuLayout.getWidth()+iconView.getWidth();
                menuParams.y=windowParams.y;
                menuLayout.updateMenuPosition(90,180,position);
                break;
            }
            case 9:{ // right bottom
                menuParams.x=windowParams.x-menuLayout.getWidth()+iconView.getWidth();
                menuParams.y=windowParams.y-menuLayout.getHeight()+iconView.getHeight();
                menuLayout.updateMenuPosition(180,270,position);
                break;
            }
            case 5: // center
                menuLayout.updateMenuPosition(0,360,position);
                break;
        }
        // Dims behind the menu by 0.4 while it is open and not at all when it is closed.
        if(menuAdded){
            menuParams.dimAmount=0.4f;
        }else {
            menuParams.dimAmount=0.0f;
        }
        updateViewLayout(menuLayout,menuParams);
    }

    /**
     * Skips a null view or null params. If the update throws, for example because the view is not
     * attached to the window manager, the view is added and then updated.
     */
    private void updateViewLayout(View view, WindowManager.LayoutParams params){
        if(view==null||params==null){
            return;
        }
        try{
            windowManager.updateViewLayout(view,params);
        }catch (Exception e){
            windowManager.addView(view, params);
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * Puts the window's top-left at the finger minus the grab offset, then keeps it on screen
     * before applying.
     */
    private void moveWithTouch(){
        windowParams.x=(int) (rawX -downX);
        windowParams.y=(int) (rawY -downY);
        clampToScreen();
        updateViewLayout(controller.getFloatView(),windowParams);
    }

    /**
     * Keeps the whole icon visible: x stays within 0..screenWidth minus the icon width, and y
     * likewise. Example: width 1080, icon 150, x 1000 becomes 930.
     */
    private void clampToScreen(){
        if(windowParams.x>screenWidth- iconView.getWidth()){
            windowParams.x=screenWidth- iconView.getWidth();
        }else if(windowParams.x<0){
            windowParams.x=0;
        }
        if(windowParams.y>screenHeight- iconView.getHeight()){
            windowParams.y=screenHeight- iconView.getHeight();
        }else if(windowParams.y<0){
            windowParams.y=0;
        }
    }



    /**
     * Current cell, 1 to 9.
     */
    public int getPosition(){
        return position;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape refresh the size and the flag; other orientation values keep
        // the old ones but still reset the position below.
        if(newConfig==null){
            return;
        }
        try{
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    portrait=true;
                    screenWidth= DisplayUtils.getScreenWidth(context);
                    screenHeight= DisplayUtils.getScreenHeight(context);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    portrait=false;
                    screenWidth= DisplayUtils.getScreenWidth(context);
                    screenHeight= DisplayUtils.getScreenHeight(context);
                    break;
            }
            // After a rotation the icon goes back to the right middle cell, three quarters down
            // the screen less the status bar height. For example, a height of 1080 with a 60 px
            // bar gives y 750.
            position = 6;

            windowParams.y=3*screenHeight/4- DisplayUtils.getStatusBarHeight(context);


            applyPosition();
            layoutMenu();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Consumes every event (returns true), so this view receives the whole gesture from down to
     * up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX=event.getRawX();
        rawY=event.getRawY()-DisplayUtils.getTitleBarHeight(context);
        int action=event.getAction();
        switch (action){
            // A new touch cancels any pending hide and fade, restores opacity and records the grab
            // offset for dragging.
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(hideRunnable);
                handler.removeCallbacks(fadeRunnable);
                moved=false;
                draggable=true;
                downX=event.getX();
                downY=event.getY();
                resetIconAlpha();
                break;
            case MotionEvent.ACTION_MOVE:
                // More than 20 px on either axis counts as a drag. A drag closes an open menu and
                // moves the window; once it has started, every move follows the finger, since the
                // offset inside the moved window stays small.
                if(moved||downY-event.getY()>20||downY-event.getY()<-20||(downX-event.getX())>20||(downX-event.getX())<-20) {
                    moved = true;
                    if (menuAdded) {
                        menuAdded = false;
                        menuLayout.setMenuState(true, position);
                    }
                    if (draggable) {
                        moveWithTouch();
                    }
                    draggable = true;
                }
                break;
            // The cell is picked from where the window was left. A net move over 20 px between
            // down and up ends a drag. Otherwise it is a tap: an open menu closes, or a closed
            // menu opens if no drag happened. A finger that drags away and comes back ends with
            // neither.
            case MotionEvent.ACTION_UP:
                snapToEdge();
                if(downY-event.getY()>20||downY-event.getY()<-20||(downX-event.getX())>20||(downX-event.getX())<-20) {
                    downX=0;
                    downY=0;
                }else {
                    if (menuAdded) {
                        menuAdded = false;
                        menuLayout.setMenuState(true, position);
                    }else if(!moved){
                        menuLayout.setMenuVisibility(View.VISIBLE);
                        menuLayout.setVisibility(View.VISIBLE);
                        menuLayout.setMenuState(true, position);
                        menuAdded=true;
                    }

                }
                // Both the drag and tap paths pin the icon to its edge, restart the idle timer and
                // move the menu to match.
                applyPosition();
                layoutMenu();
                break;
            // A touch outside the window closes an open menu.
            case MotionEvent.ACTION_OUTSIDE:
                if(menuAdded){
                    menuAdded=false;
                    menuLayout.setMenuState(true,position);
                }
                break;

        }
        return true;
    }

    /**
     * Snaps the floating icon to the screen edge of its current position and
     * schedules hiding it. Does not apply to the menu.
     */
    public void applyPosition(){
        if(controller.getFloatView()==null){
            return;
        }
        // Only one axis is pinned per cell and the other keeps its dragged value. For example,
        // cell 2 keeps x and sets y to 0. Cell 5 changes nothing.
        switch (position){
            case 6: // right middle
                windowParams.x=screenWidth- iconView.getWidth();
                break;

            case 1: // left top
                windowParams.y=0;
                break;

            case 7: // left bottom
                windowParams.y=screenHeight- iconView.getHeight();
                break;

            case 2: // top middle
                windowParams.y=0;
                break;

            case 8: // bottom middle
                windowParams.y=screenHeight- iconView.getHeight();
                break;

            case 3: // right top
                windowParams.y=0;

                break;
            case 9: // right bottom
                windowParams.y=screenHeight- iconView.getHeight();
                break;

            case 4: // left middle
                windowParams.x=0;
                break;
        }

        updateViewLayout(controller.getFloatView(),windowParams);
        scheduleHide();

    }

    /**
     * Swaps the icon for the time label and starts the tick chain at once. That first tick already
     * adds a second if recording is not paused.
     */
    public void startRecordingTimer(){
        if(handler!=null){
            iconView.setVisibility(View.INVISIBLE);

            recordingMillis = 0;
            timeView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(0);

            Log.d("LiveFloatMainView","refreshRecordingTime  send msg...");
        }

    }

    /**
     * Removing the pending tick ends the self-rescheduling chain. The elapsed time is logged
     * before the counter resets, then the icon shows again.
     */
    public void stopRecordingTimer() {
        Log.d("LiveFloatMainView","removeRecordingTime  enter...");
        if(handler!=null&&handler.hasMessages(0)){
            handler.removeMessages(0);
        }
        if(timeView!=null){
            timeView.setText("");
            timeView.setVisibility(View.GONE);
        }
        Bundle params = new Bundle();
        params.putString("live_time", JZUtils.stringForTime(recordingMillis));
        AnalyticsLogger.logEventWithParams(context, "live_done_time", params);
        recordingMillis = 0;
        iconView.setVisibility(View.VISIBLE);
    }


    /**
     * Handles message 0 as a one-second tick that reposts itself.
     */
    private class RecordingTimeHandler  extends  Handler{
        public RecordingTimeHandler () {
            super();
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if(timeView!=null&&!CaptureScreenRecorder.getInstance(context).isPaused())
                    {
                        // Grows by 1000 per tick of about one second, and only while isPaused()
                        // is false.
                        recordingMillis += 1000;
                        timeView.setText(JZUtils.stringForTime(recordingMillis));
                    }
                    // Reposted even while paused, so counting picks up again when the pause ends;
                    // only stopRecordingTimer ends the chain.
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lets outside code bring the open flag in line with the menu's actual state.
     */
    public void setAddedMenu(boolean added){
        menuAdded=added;
    }

    public void setWindowParams(WindowManager.LayoutParams params) {
        this.windowParams = params;
    }

}
