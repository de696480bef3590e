/*
 * RecyclerView adapter that shows a list of SubItem entries as an endless carousel. It reports
 * Integer.MAX_VALUE positions and maps each one back onto the list by modulo. Each row inflates
 * item_ad_view_1 and is filled with the item's image and description.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.entity.SubItem;

public class RecyAdapter extends RecyclerView.Adapter<RecyAdapter.ViewHolder> {
    private Context context;
    private List<SubItem> datas;

    public RecyAdapter(Context context, List<SubItem> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Example: with 3 items, position 7 gives 7 % 3 = 1, the second item.
        int index = position % datas.size();  // wraps around for endless scrolling
        SubItem item = datas.get(index);
        holder.bgTv.setImageResource(item.imageRes);
        holder.desTv.setText(item.description);
        // The tag holds the raw position, not the wrapped index, so any code reading it must apply
        // the same modulo.
        holder.itemView.setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ad_view_1, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // effectively endless list; items repeat via modulo in onBindViewHolder
        return (datas == null || datas.isEmpty()) ? 0 : Integer.MAX_VALUE;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView bgTv;
        TextView desTv;

        public ViewHolder(View itemView) {
            super(itemView);
            bgTv = itemView.findViewById(R.id.bgTv);
            desTv = itemView.findViewById(R.id.desTv);
        }
    }
}
