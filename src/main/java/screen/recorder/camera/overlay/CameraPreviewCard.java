/*
 * Shows a rounded card that holds a TextureView for a camera preview, with a colored background
 * card behind it and a handle overlay that is inflated on first use. The handle's drag area
 * resizes the card, the close button sends CLOSE and the switch button, when shown, sends
 * SWITCH_CAMERA, all through one ActionListener that also receives each new size. The canDrag flag
 * drives a gesture: movement within the touch slop is ignored, the first event past it pins the
 * current size, and later events scale the card within the min and max dimens. After it is shown,
 * the handle hides itself once a delayed task runs, unless a touch or toggle cancels that task
 * first.
 */
package screen.recorder.camera.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import screen.recorder.R;
import screen.recorder.camera.Camera1Base;

public class CameraPreviewCard extends CardView {

    /**
     * Sends SWITCH_CAMERA to the current listener; a tap does nothing while no listener is set.
     */
    class SwitchCameraClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (listener != null) {
                listener.onAction(ActionListener.SWITCH_CAMERA);
            }
        }
    }

    /**
     * Sends CLOSE to the current listener; a tap does nothing while no listener is set.
     */
    class CloseClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            if (listener != null) {
                listener.onAction(ActionListener.CLOSE);
            }
        }
    }

    /**
     * Attached to the handle's drag area. It consumes every event so the whole gesture, up to the
     * release, reaches onDragTouch.
     */
    class DragTouchListener implements OnTouchListener {
        CameraPreviewCard owner;
        public DragTouchListener(CameraPreviewCard owner) {
            this.owner = owner;
        }

        @Override public boolean onTouch(View view, MotionEvent event) {
            // Stops parent views, including the DragLayout root, from intercepting the rest of the
            // gesture, so a drag here resizes the card instead of moving the window.
            owner.requestDisallowInterceptTouchEvent(true);
            onDragTouch(view, event);
            return true;
        }
    }

    class HideHandleTask implements Runnable {
        CameraPreviewCard owner;
        public HideHandleTask(CameraPreviewCard owner) { this.owner = owner; }
        @Override public void run() {
            // hidePending is cleared by cancelHideHandle, so a task that still runs after a touch
            // or toggle leaves the handle visible.
            if (owner.hidePending && owner.handleLayout != null) {
                owner.handleLayout.setVisibility(View.INVISIBLE);
                CameraPreviewCard.this.handleVisible = false;
            }
        }
    }

    /**
     * Delay in milliseconds passed to postDelayed before the handle hides.
     */
    private static final int HANDLE_VISIBLE_DURATION = 3000;

    /**
     * touchSlop stays 0 until the first drag event loads the system value, so 0 means not yet
     * read.
     */
    private float touchX, touchY, downX, downY, touchSlop;
    private float viewX, viewY, ratioX, ratioY, scale, targetWidth, targetHeight;
    private boolean handleVisible = false;
    private boolean hidePending = false;
    /**
     * True while no resize is in progress: taps and small moves are still allowed. It is false
     * once the size has been pinned, and it turns true again on release.
     */
    private boolean canDrag = false;
    private Context context;
    private FrameLayout handleLayout;
    private View switchButton;
    private TextureView textureView;
    private CardView innerCard;           // nested card background

    private Runnable hideTask;
    private CameraPreviewCard.ActionListener listener;

    public CameraPreviewCard(Context context) {
        super(context, null);
        this.context = context;
        removeAllViews();
        initViews();
        setupInnerCard();
    }

    private void setupInnerCard() {
        innerCard = new CardView(context);
        innerCard.setRadius(getResources().getDimensionPixelSize(R.dimen.rad1));
        innerCard.setCardElevation(0f);
        innerCard.setCardBackgroundColor(context.getResources().getColor(R.color.bg_countdown));
        innerCard.setVisibility(VISIBLE);

        View filler = new View(context);
        innerCard.addView(filler);

        // Index 0 puts the background card behind the texture view, so the preview stays visible.
        addView(innerCard, 0, new CardView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void initViews() {
        touchX = touchY = 0f;
        downX = downY = touchSlop = 0f;
        viewX = viewY = 0f;
        ratioX = ratioY = scale = targetWidth = targetHeight = 0f;
        canDrag = true;
        hidePending = false;
        handleVisible = false;
        // A single instance is kept so that removeCallbacks in cancelHideHandle matches the task
        // that scheduleHide posted.
        hideTask = new HideHandleTask(this);

        setRadius(getResources().getDimensionPixelSize(R.dimen.rad1));
        setCardElevation(0f);
        // The outer card is transparent, so the color comes from the inner card added at index 0.
        setCardBackgroundColor(0);

        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private FrameLayout createHandleLayout() {
        FrameLayout layout = (FrameLayout) LinearLayout.inflate(context, R.layout.adtr_camera_float_handler, null);

        View dragLayout = layout.findViewById(R.id.fl_adtr_incxy);
        dragLayout.setOnTouchListener(new DragTouchListener(this));

        View closeButton = layout.findViewById(R.id.iv_adtr_float_handler_close);
        closeButton.setOnClickListener(new CloseClickListener());

        // The switch button is wired and shown only when the device has more than one camera and
        // one of them faces front. Otherwise switchButton stays null and the button keeps the
        // visibility set in the layout.
        if (Camera.getNumberOfCameras() > 1 && Camera1Base.hasFrontCamera()) {
            switchButton = layout.findViewById(R.id.iv_adtr_float_handler_rotate);
            switchButton.setOnClickListener(new SwitchCameraClickListener());
            switchButton.setVisibility(VISIBLE);
        }
        return layout;
    }

    private void cancelHideHandle() {
        hidePending = false;
        if (handleLayout != null) handleLayout.removeCallbacks(hideTask);
    }

    private void onDragTouch(View view, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // 0 serves as a not-yet-loaded marker. The value is read once from ViewConfiguration and
        // then reused.
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                cancelHideHandle();
                return;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                // While canDrag is true, a move that stays within touchSlop of the down point on
                // both axes is dropped, so a small jitter neither pins the size nor scales the
                // card.
                if (!isReleaseAction(event.getActionMasked()) && canDrag
                        && Math.abs(touchX - downX) <= touchSlop && Math.abs(touchY - downY) <= touchSlop)
                    return;
                // A release before that (a tap) only restarts the hide timer that the down
                // cancelled. The first event past the slop only pins the current size into
                // explicit layout params. Scaling starts with the next event.
                if (canDrag && isReleaseAction(event.getActionMasked())) { scheduleHide(); return; }
                if (canDrag) { commitSize(); canDrag = false; return; }

                // Scale the card by how far the touch moved relative to where it went down
                viewX = view.getX();
                viewY = view.getY();
                // Each ratio compares the touch distance from the card's origin now and at the
                // down event, adding the drag view's offset inside the card. For example, with
                // viewX 100 and downX 20, a touch at x 80 gives 180 / 120 = 1.5.
                ratioX = (touchX + viewX) / (downX + viewX);
                ratioY = (touchY + viewY) / (downY + viewY);
                // The larger of the two ratios wins, so width and height scale by the same factor
                // and the card keeps its aspect ratio. With ratioX 1.5 and ratioY 1.2, a 200 x 150
                // card targets 300 x 225.
                scale = (ratioX - ratioY > 0) ? ratioX : ratioY;
                targetWidth = scale * getWidth();
                targetHeight = scale * getHeight();

                boolean isRelease = isReleaseAction(event.getActionMasked());
                // The card is resized on every move, and not only on the release, so the window
                // follows the finger.
                applyBounds(targetWidth, targetHeight, isRelease);

                // After a resize, a release hides the handle at once rather than waiting for the
                // timer, and it re-arms canDrag for the next gesture.
                if (isRelease) {
                    setHandleVisibility(false);
                    canDrag = true;
                }
                break;
        }
    }

    private boolean isReleaseAction(int action) {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE;
    }

    private void scheduleHide() {
        cancelHideHandle();
        if (handleLayout != null) {
            hidePending = true;
            handleLayout.postDelayed(hideTask, HANDLE_VISIBLE_DURATION);
        }
    }

    private void commitSize() {
        // Replaces whatever size rule the params held with the card's measured pixel size. Scaling
        // then starts from fixed numbers, and the window is told the same size.
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        setLayoutParams(params);
        // The listener turns this into a resize of the overlay window, so the window and the card
        // keep the same size.
        if (listener != null) listener.onResize(params.width, params.height);
    }

    private void setHandleVisibility(boolean visible) {
        // The flag is set before the handle exists, so toggleHandle flips the intended state even
        // on the first call, when the layout is created.
        handleVisible = visible;
        if (visible) {
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                // The handle is added last, so it draws over the texture view and the background
                // card.
                addView(handleLayout, new CardView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            handleLayout.setVisibility(VISIBLE);
            // Each time the handle is shown, the hide timer restarts.
            scheduleHide();
        } else if (handleLayout != null) {
            handleLayout.setVisibility(INVISIBLE);
        }
    }

    private void applyBounds(float requestedWidth, float requestedHeight, boolean isRelease) {
        // The target is clamped first to the max and then to the min on each axis. For example,
        // with a max of 250 and a min of 100, a request of 300 x 80 becomes 250 x 100, and the
        // ratio can change at the limits.
        int maxDimension = getResources().getDimensionPixelSize(R.dimen.max_camera_widget_size);
        int minDimension = getResources().getDimensionPixelSize(R.dimen.min_camera_widget_size);

        int newWidth = (int) Math.max(Math.min(requestedWidth, maxDimension), minDimension);
        int newHeight = (int) Math.max(Math.min(requestedHeight, maxDimension), minDimension);

        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        setLayoutParams(params);
        if (listener != null) listener.onResize(params.width, params.height);
    }

    public TextureView getTextureView() { return textureView; }

    public int getTextureViewH() {
        // Returns -1 when there is no texture view. The window manager passes the value on
        // unchanged to applyTransform.
        return textureView != null ? textureView.getHeight() : -1;
    }

    public int getTextureViewW() {
        return textureView != null ? textureView.getWidth() : -1;
    }

    public void toggleHandle() {
        // Any pending hide is cancelled before the flip, so an old timer cannot hide a handle that
        // was just shown again.
        cancelHideHandle();
        setHandleVisibility(!handleVisible);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        /**
         * Action codes passed to onAction. They match the switch cases in CameraWindowManager.
         */
        int SWITCH_CAMERA = 0;
        int CLOSE = 1;
        void onResize(int width, int height);
        void onAction(int action);
    }
}
