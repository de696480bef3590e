/*
 * Shows the picture grid in a fragment, and in single-select mode turns a tap into a one-item
 * selection in the shared picture repository before opening the editor. The selection is cleared
 * when the screen opens, and the editor reads the first selected item from the same repository.
 * The title is set from EventBus events, delivered on the main thread while the screen is
 * registered between onCreate and onDestroy.
 */
package screen.recorder.modules.edit.picture.picker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.base.image.picker.data.PictureRepository;
import screen.recorder.base.image.picker.data.model.PictureItem;
import screen.recorder.modules.event.RefreshPicturePickerTitle;

public class ImagesGridActivity extends FragmentActivity {

    private PicturePickerFragment gridFragment;

    private PictureRepository pictureManager;
    private TextView titleView;

    private void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void openEditor(int position) {
        Intent intent = new Intent(this, ImageEditActivity.class);
        intent.putExtra("selected_item_position", position);
        startActivity(intent);
    }

    /**
     * Sets the title from events posted elsewhere; null events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshPicturePickerTitle(RefreshPicturePickerTitle event) {
        if (event == null) {
            return;
        }
        setTitleText(event.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_grid);

        registerEventBus();

        pictureManager = PictureRepository.getInstance();
        pictureManager.clearSelectedImages();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.title_TV);

        gridFragment = new PicturePickerFragment();
        gridFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The camera entry takes the first grid cell
                if (pictureManager.isShowCamera()) {
                    // e.g. with the camera cell shown, a tap on cell 3 selects picture 2 of
                    // getAllImages.
                    position--;
                }

                // Only select mode 0 reacts here. Each tap replaces the whole selection, so the
                // editor's first selected item is always the tapped picture.
                if (pictureManager.getSelectMode() == 0) {
                    pictureManager.clearSelectedImages();
                    List<PictureItem> list = pictureManager.getAllImages();
                    // Taps beyond the end of the picture list are ignored.
                    if (list != null && list.size() > position) {
                        pictureManager.addSelectedImage(position, list.get(position));
                        openEditor(position);
                    }
                }
            }
        });
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, gridFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared repository and stops receiving title events.
        pictureManager.release();
        unregisterEventBus();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one the
        // activity was created with.
        setIntent(intent);
    }

    /**
     * Checking first keeps a repeated call from registering twice, which EventBus rejects with an
     * exception.
     */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
