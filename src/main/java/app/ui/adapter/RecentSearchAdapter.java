/*
 * Shows recent search strings, one per row, and reruns a search through MainActivity when a row is
 * tapped. The list passed in is kept as is, not copied. Changes to it appear once the adapter is
 * notified.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradatra.vd.R;
import com.bradatra.vd.activity.MainActivity;

import java.util.List;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.RecentSearchHolder> {
    public final MainActivity activity;
    public List<String> recentQueries;

    public RecentSearchAdapter(MainActivity activity, List<String> recentQueries) {
        this.recentQueries = recentQueries;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecentSearchHolder holder, int position) {
        // Each binding installs a new listener that searches the string bound at that moment,
        // replacing the listener from any earlier binding of the reused holder.
        final String query = recentQueries.get(position);
        holder.queryView.setText(query);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.search(query);
            }
        });
    }

    @Override
    public RecentSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_search_item, parent, false);

        return new RecentSearchHolder(viewGroup);
    }

    @Override
    public int getItemCount() {
        return recentQueries.size();
    }

    public static class RecentSearchHolder extends RecyclerView.ViewHolder {
        public TextView queryView;

        public RecentSearchHolder(View v) {
            super(v);

            // The row layout must contain a TextView with id name.
            queryView = v.findViewById(R.id.name);
        }
    }
}
