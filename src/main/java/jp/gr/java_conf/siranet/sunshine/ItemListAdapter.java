/*
 * RecyclerView adapter over an ArrayList of ItemData that it shares by reference with the caller,
 * through the constructor and getItems. Each row shows the item's name and coordinates, and row
 * and menu-button clicks go to the overridable hooks with the holder's current position. moveItem,
 * removeItem and addItem change the list first and then send the matching notify call so the view
 * matches.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public abstract class ItemListAdapter
        extends RecyclerView.Adapter {

    private final ArrayList items;

    public ArrayList getItems() {
        return items;
    }

    public ItemData getItem(int position) {
        return (ItemData) items.get(position);
    }

    /**
     * Item表示用のViewHolderを用意
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView coordsView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.nameText);
            coordsView = itemView.findViewById(R.id.coordinatesText);
        }
    }

    public ItemListAdapter(ArrayList items) {
        this.items = items;
    }

    /**
     * Shifts the elements between from and to by one place and puts the moved item at to; moving 1
     * to 3 in [A, B, C, D] gives [A, C, D, B]. Equal positions leave the list alone but still
     * notify.
     */
    public void moveItem(int from, int to) {
        ItemData item;
        if (from < to) {
            item = (ItemData) items.get(from);
            for (int i = from; i < to; i++) {
                items.set(i, items.get(i + 1));
            }
            items.set(to, item);
        }
        if (from > to) {
            item = (ItemData) items.get(from);
            for (int i = from; i > to; i--) {
                items.set(i, items.get(i - 1));
            }
            items.set(to, item);
        }
        notifyItemMoved(from, to);
    }

    public void bindItem(final ItemViewHolder holder, int position) {
        holder.nameView.setText(((ItemData) items.get(position)).getName());
        // Locale.US keeps a decimal point; %f prints six decimals, as in (35.000000, 139.000000).
        final String coordinates = String.format(Locale.US, "(%f, %f)", ((ItemData) items.get(position)).getLatLng().latitude, ((ItemData) items.get(position)).getLatLng().longitude);
        holder.coordsView.setText(coordinates);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_row, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(view);
        final LinearLayout layout = view.findViewById(R.id.item_wrapper);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time so moves and removals since binding are reflected; it can be
                // RecyclerView.NO_POSITION, which the hook receives unchanged.
                final int position = holder.getAdapterPosition();
                onItemClick(view, position);
            }
        });
        final ImageButton button = view.findViewById(R.id.item_menu_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = holder.getAdapterPosition();
                onItemButtonClick(view, position);
            }
        });
        return holder;
    }

    /**
     * Empty by default; subclasses override to react to clicks.
     */
    protected void onItemClick(View view, int position) {
    }

    protected void onItemButtonClick(View view, int position) {
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((ItemViewHolder) viewHolder, position);
    }

    public void addItem(ItemData item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

}
