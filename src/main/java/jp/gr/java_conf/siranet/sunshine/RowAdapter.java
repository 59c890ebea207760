/*
 * Supplies list rows showing a title and subtitle for each RowItem. Recycled row views are reused
 * through a ViewHolder kept in each view's tag. The items list is raw-typed and package-visible.
 * getView casts every element to RowItem, so any other type there throws ClassCastException when
 * its row is drawn.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// アダプターを作成する
public class RowAdapter extends BaseAdapter {
    LayoutInflater inflater = null;
    ArrayList items;

    public RowAdapter(Context context) {
        super();
        items = new ArrayList();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // リストの個数を返す
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids do not stay with an item if the list order
        // changes.
        return pos;
    }

    static class ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }

    // リスト内の１つのエントリーを構成するビューを返す
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; otherwise the holder from its
        // tag saves the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_item, parent, false);
            holder = new ViewHolder();

            holder.titleView = convertView.findViewById(R.id.titleText);
            holder.subtitleView = convertView.findViewById(R.id.subTitleText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        RowItem item = (RowItem)items.get(pos);

        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);

        return convertView;
    }
}
