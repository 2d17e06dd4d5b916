/*
 * Displays game category names as tappable tabs in a RecyclerView. fillList replaces the whole
 * backing list and redraws everything. Each bind sets the tab text and attaches a click listener
 * that hands the bound HomeCategoryListData to the registered OnItemClickListener, if one is set.
 */
package com.rensania.accelerator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensania.accelerator.R;
import com.rensania.accelerator.bean.HomeCategoryListData;

import java.util.ArrayList;
import java.util.List;

public class GameTabAdapter extends RecyclerView.Adapter<GameTabAdapter.LabelViewHolder> {
    /**
     * Owned by the adapter; fillList copies the callers' items into it rather than keeping their
     * list.
     */
    private List<HomeCategoryListData> mDatas = new ArrayList();

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(HomeCategoryListData data);
    }

    static class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTab;

        LabelViewHolder(View itemView) {
            super(itemView);
            tvTab = itemView.findViewById(R.id.tvTab);
        }
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_game_tab, parent, false);
        return new LabelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        updateItemView(holder);
    }

    private void updateItemView(final LabelViewHolder holder) {
        // getAdapterPosition gives the holder's current position, which indexes mDatas directly.
        final int position = holder.getAdapterPosition();
        final HomeCategoryListData data = mDatas.get(position);
        holder.tvTab.setText(data.getTypename());
        // The listener captures the item object bound here, so a tap reports that item until the
        // view is bound again.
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

    public void fillList(List<HomeCategoryListData> datas) {
        // Clearing first means repeated calls don't accumulate items; a null argument would throw
        // from addAll after the list has already been cleared.
        mDatas.clear();
        mDatas.addAll(datas);
        notifyDataSetChanged();
    }
}
