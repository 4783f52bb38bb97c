/*
 * Binds a list of Translation objects to RecyclerView rows of the translation_item layout, showing
 * each one's source text and result. filterList swaps the list the adapter reads and redraws every
 * row.
 */
package com.zenmera.translation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The floating panel's history: each saved translation's source and result.
 */
public class TranslationAdapter extends RecyclerView.Adapter<TranslationAdapter.ViewHolder> {
    private final Context context;
    /**
     * Not final because filterList replaces it; it must not be null, since getItemCount reads its
     * size.
     */
    private ArrayList<Translation> translations;

    public TranslationAdapter(Context context, ArrayList<Translation> translations) {
        this.context = context;
        this.translations = translations;
    }

    /**
     * Shows the given list in place of the current one.
     */
    public void filterList(ArrayList<Translation> filtered) {
        // Keeps the caller's list itself, not a copy, so later changes to it show after the next
        // notify.
        translations = filtered;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.translation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txt_from.setText(translations.get(position).getFrom());
        holder.txt_to.setText(translations.get(position).getTo());
    }

    @Override
    public int getItemCount() {
        return translations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per created row and reused on each bind.
         */
        TextView txt_from, txt_to;

        ViewHolder(View itemView) {
            super(itemView);
            txt_from = itemView.findViewById(R.id.txt_from);
            txt_to = itemView.findViewById(R.id.txt_to);
        }
    }
}
