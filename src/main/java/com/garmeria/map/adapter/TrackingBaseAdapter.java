/*
 * Base list adapter that holds items and a selection. TextAdapter adds one-text rows, with the
 * text and the click handling supplied by subclasses, and format renders a date as a Jalali date
 * plus clock time.
 */
package com.garmeria.map.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeria.common.JalaliCalendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A list of items, some of them selected. Subclasses bind the rows.
 */
public abstract class TrackingBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> items = new ArrayList<>();
    /**
     * Membership uses equals, which TrackingLocation does not override, so selected must hold the
     * same instances as items.
     */
    protected List<T> selected = new ArrayList<>();

    public void setItems(List<T> items, List<T> selected) {
        // Null becomes an empty list, so getItemCount never fails; the given lists are kept, not
        // copied.
        this.items = items == null ? new ArrayList<>() : items;
        this.selected = selected == null ? new ArrayList<>() : selected;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A Jalali date with the time, such as 1403/5/7 14:05.
     */
    static String format(Date date) {
        JalaliCalendar.YearMonthDate j = JalaliCalendar.gregorianToJalali(date);
        // %tR prints 24-hour hours and minutes, and the date parts are unpadded, so 2024-03-20
        // 09:30 gives "1403/1/1 09:30".
        return String.format(Locale.US, "%d/%d/%d %tR", j.getYear(), j.getMonth() + 1, j.getDate(), date);
    }

    /**
     * A row of one text that reports clicks on its item.
     */
    abstract static class TextAdapter<T> extends TrackingBaseAdapter<T, TextHolder> {

        abstract String text(T item);

        abstract void onClick(T item);

        @Override
        public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TextHolder holder, int position) {
            // The simple_list_item_1 row is itself a TextView, hence the cast; the listener is set
            // again on each bind because holders are reused.
            T item = items.get(position);
            ((TextView) holder.itemView).setText(text(item));
            holder.itemView.setOnClickListener(v -> onClick(item));
        }
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        TextHolder(View itemView) {
            super(itemView);
        }
    }
}
