/*
 * Maps each flat list position onto one section by walking the sections in order and subtracting
 * each section's count until the position falls inside one. getCount, getItem, isEnabled and
 * getView all repeat this walk, so they always agree on which section owns a row. SectionObserver
 * forwards a section's change or invalidation to this adapter's own observers.
 */
package app.sections;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after the other as one list; a change in any of them refreshes the
 * whole list. Rows are not recycled across sections, since each section makes its own views.
 */
public final class LeadSourceListAdapter extends BaseAdapter {

    /**
     * Wraps one adapter whose rows appear as a block in the combined list.
     */
    public static final class Section {
        public final ListAdapter adapter;

        public Section(ListAdapter adapter) {
            this.adapter = adapter;
        }
    }

    /**
     * Sections are shown in list order, and adding to the list changes positions for all later
     * sections.
     */
    public static final class Sections {
        public final List<Section> list = new ArrayList<>();
    }

    /** Registered on each section's adapter. */
    public final class SectionObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Owned by this adapter, and its list can be filled after construction.
     */
    public final Sections sections = new Sections();

    @Override
    public int getCount() {
        // Total rows are the sum of all section counts, so an empty section adds no rows.
        int count = 0;
        for (Section section : sections.list) {
            count += section.adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Example: with sections of 3 and 5 rows, position 4 is past the first section, becomes 1,
        // and returns item 1 of the second section.
        for (Section section : sections.list) {
            int size = section.adapter.getCount();
            if (position < size) {
                return section.adapter.getItem(position);
            }
            position -= size;
        }
        // A position at or past the total count yields null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position, so it changes whenever an earlier section grows or shrinks.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE tells ListView not to recycle these rows.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position past the end is reported as disabled.
        for (Section section : sections.list) {
            int size = section.adapter.getCount();
            if (position < size) {
                return section.adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Section section : sections.list) {
            int size = section.adapter.getCount();
            if (position < size) {
                // A null convertView is passed, so the section always inflates a fresh view even
                // when the list offers one to reuse.
                return section.adapter.getView(position, null, parent);
            }
            position -= size;
        }
        return null;
    }
}
