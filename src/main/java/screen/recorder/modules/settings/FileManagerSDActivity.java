/*
 * Lets the user browse directories, starting from the current save directory, and pick one as the
 * new save location. currentDir and files are shared state: loadFiles refills files in place with
 * subdirectories only, and FileAdapter holds that same list, so each navigation step calls
 * loadFiles and then notifyDataSetChanged. onCreate must load the first listing before initViews
 * builds the adapter, and it closes the screen at once when no save path is known. "Use this path"
 * stores currentDir under "save_audio_file_path" and creates the save directory if it is missing.
 */
package screen.recorder.modules.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.base.BaseActivity;
import screen.recorder.prefs.AnalyticsLogger;
import screen.recorder.prefs.PrefsHelper;
import screen.recorder.storage.FileUtils;
import screen.recorder.utils.AppUtils;

public class FileManagerSDActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static String TAG = "FileManagerSDActivity";
    private Context context;
    private TextView pathText;
    private ListView listView;
    private FileAdapter adapter;

    private File currentDir;
    /**
     * Shared by reference with FileAdapter. loadFiles clears and refills this list rather than
     * replacing it, so the adapter keeps seeing the same object.
     */
    private List<FileItem> files = new ArrayList<FileItem>();
    /**
     * The directory at which goToParentDirectory stops climbing.
     */
    private static String rootPath = "/";
    /**
     * Created on the first folder dialog and reused afterwards.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_recorder_filemanager_layout);
        context = getApplicationContext();
        String saveDirPath = FileUtils.getSaveDirPath(context);
        Log.d(TAG, "onCreate() : " + saveDirPath);
        // With no save path the screen finishes before initViews runs, so listView and adapter
        // stay null; onDestroy checks for that.
        if (TextUtils.isEmpty(saveDirPath)) {
            finish();
            return;
        }
        currentDir = new File(saveDirPath);
        loadFiles(currentDir);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared list and detaches the click listener before dropping the references.
        if (files != null) {
            files.clear();
        }
        if (listView != null) {
            listView.setOnItemClickListener(null);
        }
        files = null;
        listView = null;
        adapter = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_parent:
                goToParentDirectory();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.use_this_path:
                // An unwritable directory is rejected with a toast, and the screen stays open.
                if (!currentDir.canWrite()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_recorder_permission_denied_text), Toast.LENGTH_SHORT).show();
                    return;
                }
                String currentDirPath = currentDir.getAbsolutePath();
                // Drops one trailing slash, e.g. "/sdcard/Movies/" becomes "/sdcard/Movies".
                if (!TextUtils.isEmpty(currentDirPath) && currentDirPath.endsWith("/")) {
                    currentDirPath = currentDirPath.substring(0, currentDirPath.length() - 1);
                }
                PrefsHelper.putPref(context, "save_audio_file_path", currentDirPath);
                // Reads the save directory path again after the preference is written, and creates
                // that directory if it does not exist.
                File dir = new File(FileUtils.getSaveDirPath(getApplicationContext()));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                AnalyticsLogger.logEvent(getApplicationContext(), "videolocation_changed");
                finish();
                break;
            case R.id.add_folder:
                showCreateFolderDialog();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        FileItem item = (FileItem) adapter.getItem(position);
        File itemFile = new File(item.getPath());
        // Taps on regular files are ignored; only directories are entered.
        if (itemFile.isFile()) {
            return;
        }
        currentDir = itemFile;
        // 某些子目录可能权限不允许写入
        if(currentDir !=null && !currentDir.canWrite()){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_recorder_permission_denied_text), Toast.LENGTH_SHORT).show();
            String saveDirPath = FileUtils.getSaveDirPath(context);
            currentDir = new File(saveDirPath);
        }
        pathText.setText(currentDir.getAbsolutePath());
        loadFiles(currentDir);
        // The refresh must follow loadFiles so the adapter redraws from the refilled list.
        adapter.notifyDataSetChanged();
    }

    private void showCreateFolderDialog() {
        // A new view is inflated on each call, while the dialog itself is only built on the first
        // call.
        View view = LayoutInflater.from(this).inflate(R.layout.file_manager_rename_dialog_layout, null);
        if (view != null) {
            if (dialog == null) {
                dialog = AppUtils.showCenteredDialog(this, view);
            }
            dialog.show();
            TextView headerText = (TextView) view.findViewById(R.id.title_text);
            final TextView createFileText = (TextView) view.findViewById(R.id.submit);
            headerText.setText(getString(R.string.file_manager_create_folder_title));
            createFileText.setText(getString(R.string.save_settings_title));
            // The cancel button is hidden, leaving submit as the only button.
            view.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);

            final EditText fileNameText = (EditText) view.findViewById(R.id.filename);
            createFileText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Editable editable = fileNameText.getText();
                    // A null or blank name shows a toast and keeps the dialog open, e.g. "   "
                    // trims to "" and is rejected.
                    if (editable == null) {
                        Toast.makeText(context, getResources().getString(R.string.create_folder_invalid_toast_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String fullName = editable.toString().trim();
                    if (TextUtils.isEmpty(fullName)) {
                        Toast.makeText(context, getResources().getString(R.string.create_folder_invalid_toast_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // On success createFolder moves into the new folder and reloads files, and the
                    // refresh then shows its (empty) listing. The dialog is dismissed whatever the
                    // result.
                    createFolder(fullName);
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Needs currentDir set and files loaded first, since the path label and adapter read them.
     */
    private void initViews() {
        findViewById(R.id.back_parent).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.use_this_path).setOnClickListener(this);
        findViewById(R.id.add_folder).setOnClickListener(this);
        pathText = (TextView) findViewById(R.id.path);
        pathText.setText(currentDir.getAbsolutePath());
        listView = (ListView) findViewById(R.id.list);
        adapter = new FileAdapter(context, files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Keeps only entries that are not regular files, in the order listFiles returns them. A null
     * result, as for an unreadable directory, leaves the list empty. An exception is printed and
     * leaves whatever was added before it.
     */
    private void loadFiles(File directory) {
        try {
            files.clear();
            File[] subFiles = directory.listFiles();
            if (subFiles != null) {
                for (int i = 0; i < subFiles.length; i++) {
                    File file = subFiles[i];
                    if (!file.isFile()) {
                        FileItem item = new FileItem();
                        item.setName(file.getName());
                        item.setPath(file.getAbsolutePath());
                        files.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void goToParentDirectory() {
        // Climbs only when a parent exists and the path is not "/", e.g. /sdcard/Movies goes to
        // /sdcard. At the root nothing changes, but the list is still refreshed.
        if (currentDir != null && currentDir.getParent() != null && !currentDir.getAbsolutePath().equals(rootPath)) {
            // The parent's listing is loaded before currentDir moves to it; both use getParentFile
            // of the old directory.
            loadFiles(currentDir.getParentFile());
            currentDir = currentDir.getParentFile();
            pathText.setText(currentDir.getAbsolutePath());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false with a toast when currentDir is null or unwritable, and true without moving
     * when the name already exists. Otherwise it creates the folder with mkdirs, which also builds
     * nested names such as "a/b". On success it enters the new folder, e.g. "clips" under
     * /sdcard/Movies leads to /sdcard/Movies/clips. Exceptions are printed and give false.
     */
    public boolean createFolder(String folderName) {
        if (currentDir == null || !currentDir.canWrite()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_recorder_permission_denied_text), Toast.LENGTH_SHORT).show();
            return false;
        }
        boolean ret = true;
        try {
            File newFolder = new File(currentDir.getAbsolutePath() + "/" + folderName);
            if (newFolder.exists() || newFolder.isDirectory()) {
                return ret;
            }
            ret = newFolder.mkdirs();
            if (ret) {
                currentDir = newFolder;
                pathText.setText(currentDir.getAbsolutePath());
                loadFiles(currentDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
