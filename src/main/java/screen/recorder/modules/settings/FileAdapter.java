/*
 * A ListView adapter that shows one row per FileItem, displaying only its name. It keeps the
 * caller's list object itself rather than a copy. When the caller clears and refills that list and
 * then calls notifyDataSetChanged, the list view shows the new contents.
 */
package screen.recorder.modules.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;

public class FileAdapter extends BaseAdapter {

    private List<FileItem> files;
    private LayoutInflater inflater;

    public FileAdapter(Context context, List<FileItem> data) {
        // Holds the caller's list by reference, so later changes made by the caller show after a
        // refresh.
        files = data;
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 and getView never reads a null
        // list.
        if (files == null) {
            files = new ArrayList<FileItem>();
        }
    }

    @Override
    public int getCount() {
        return (files != null ? files.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (files != null ? files.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder fileViewHolder = null;
        if (convertView == null) {
            // Inflating with the parent but without attaching lets the row pick up the parent's
            // layout params.
            convertView = inflater.inflate(R.layout.file_manager_item_layout, parent, false);
            fileViewHolder = new FileViewHolder();
            fileViewHolder.nameText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(fileViewHolder);
        } else {
            fileViewHolder = (FileViewHolder)convertView.getTag();
        }
        // Only the name is shown; the path stays in the item for click handling.
        FileItem item = files.get(position);
        fileViewHolder.nameText.setText(item.getName());
        return convertView;
    }
    private class FileViewHolder {
        TextView nameText;
    }
}
