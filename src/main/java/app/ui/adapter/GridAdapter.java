/*
 * Supplies VideoItems to an AdapterView grid, with each cell showing an icon and the item's name.
 * getView reuses a convertView when one is given and inflates a new cell only when it is null.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.DownloadUtils;
import app.video.VideoItem;

import com.bradatra.vd.R;

import java.util.List;

public class GridAdapter extends BaseAdapter {
    private List<VideoItem> items;
    private Context context;

    public GridAdapter(Context c, List<VideoItem> urls) {
        items = urls;
        context = c;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids do not tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            // The cell is inflated with a null parent, so layout parameters on the XML root are
            // not applied.
            convertView = LayoutInflater.from(context).inflate(
                                        R.layout.layout_home_grid_item,null);
        }
        VideoItem item = items.get(position);
        // A non-zero iconRes is used directly as the drawable resource id. 0 falls back to the site
        // icon for the item's url.
        int drawableId = item.iconRes;
        if (drawableId == 0)
            drawableId = DownloadUtils.getSiteIcon(item.url);
        ImageView imgView = convertView.findViewById(R.id.imageView);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableId));
        TextView textView = convertView.findViewById(R.id.textView);
        textView.setText(items.get(position).name);
        return convertView;
    }

}
