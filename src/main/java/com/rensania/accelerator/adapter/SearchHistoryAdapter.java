/*
 * Shows saved search terms from preferences and reports taps to a listener. fillList reloads the
 * terms from the "search_history" preference, splits them on ";", and refreshes the list. Each
 * bind sets the row text and a click handler that passes that term on. The adapter only reads the
 * preference and never writes it.
 */
package com.rensania.accelerator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.util.LogUtis;
import com.rensania.accelerator.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.LabelViewHolder> {

    /**
     * Filled only by fillList, so getItemCount is 0 before the first fill.
     */
    private List<String> mDatas = new ArrayList<>();
    /**
     * May be null, in which case taps are ignored.
     */
    private OnItemClickListener onItemClickListener;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.item_search_history, parent, false);

        return new LabelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {

        updateItemView(holder);
    }


    private void updateItemView(final LabelViewHolder holder) {

        // Takes the holder's adapter position instead of the position argument passed to
        // onBindViewHolder.
        int itemPosition = holder.getAdapterPosition();

        // The term is captured here, so a click reports the text bound at this moment.
        final String data = mDatas.get(itemPosition);
        holder.tvContent.setText(data);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(data);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void fillList(Context context) {
        // Clearing first makes a reload replace the rows rather than append. A missing or empty
        // preference leaves the list empty but still notifies, so old rows disappear.
        mDatas.clear();
        String history = PreferenceUtil.getString(context, "search_history");
        LogUtis.e("fillList", history + "==");
        if (TextUtils.isEmpty(history)) {
            notifyDataSetChanged();
            return;
        }
        // Each ";"-separated part becomes a row, so "a;b" gives two rows. String.split drops
        // trailing empty parts, so "a;b;" also gives two.
        mDatas.addAll(Arrays.asList(history.split(";")));
        notifyDataSetChanged();


    }


    /**
     * Looks up the tv_history view once per holder, so binds reuse it.
     */
    class LabelViewHolder extends RecyclerView.ViewHolder {

        private TextView tvContent;

        LabelViewHolder(View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_history);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String content);
    }
}
