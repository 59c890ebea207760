/*
 * Shows saved map bookmarks in a RecyclerView, loaded from and written back to preferences as one
 * JSON string under "itemDataList". Tapping a row returns that item to the calling activity and
 * closes the screen. The row button opens a dialog to edit the name, latitude and longitude.
 * Dragging up or down reorders rows, and swiping left or right deletes a row with an undo
 * snackbar. Each edit, move, delete or undo rewrites the whole list to preferences.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class BookmarkActivity extends CustomActivity {
    private RecyclerView recyclerView;  // RecyclerView のインスタンス
    private ItemListAdapter adapter;// RecyclerView.Adapter のインスタンス
    /**
     * ウインドウインセット適用時のコールバック。
     * インセット分のマージンを設定する。
     */
    private static WindowInsetsCompat applyInsets(final View view, WindowInsetsCompat insets) {

        Insets systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = systemInsets.top;
        mlp.leftMargin = systemInsets.left;
        mlp.bottomMargin = systemInsets.bottom;
        mlp.rightMargin = systemInsets.right;
        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Serializes the whole list with gson and overwrites the stored string. apply writes
     * asynchronously, so the call returns before the data reaches disk.
     */
    private void saveItems(ArrayList items) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("itemDataList", gson.toJson(items));
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_bookmark);

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content),
                (v, insets) -> applyInsets(v, insets));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(! AppUtils.isNightMode(this));
        }

        // The ad provider is restored from preferences only on re-creation; otherwise the value
        // already in storage decides which banner, if any, is shown.
        if (savedInstanceState != null) {
            storage.AdCompany = prefs.getInt("AdCompany", Storage.ADCOMPANY_ADMOB);
        }

        if( storage.AdCompany == Storage.ADCOMPANY_ADMOB ){
            AdSize adSize = AppUtils.getAdSize(this);
            this.createAdMobBanner(this, AppUtils.getString(this, R.string.banner_ad_unit_id), adSize);
        }else if ( storage.AdCompany == Storage.ADCOMPANY_UNITYADS) {
            this.createUnityBanner(this.getString(R.string.unity_ad_unit_id));
        }
        // RecyclerView のインスタンスを取得
        this.recyclerView = findViewById(R.id.bookmarkList);

        // LayoutManager の設定
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        // With no stored list the default is an empty string, which gson turns into null, so the
        // check below substitutes an empty list.
        String jsonText = prefs.getString("itemDataList", "");
        ArrayList<ItemData> items = gson.fromJson(jsonText, new TypeToken<ArrayList<ItemData>>(){}.getType());
        if (items == null) {
            items = new ArrayList<>();
        }

        this.adapter = new ItemListAdapter (items) {
            @Override
            protected void onItemClick(View v, int position) {
                super.onItemClick(v, position);
                ArrayList<ItemData> items = adapter.getItems();

                // クリックされたアイテムの取得
                ItemData itemData = items.get(position);

                // クリックされたら呼び出し元のActivityに結果を返して終了
                Intent intent = new Intent();
                // The cast throws at run time unless ItemData implements Parcelable. The caller
                // receives the item under the "itemData" extra with RESULT_OK.
                intent.putExtra("itemData", (Parcelable) itemData);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            protected void onItemButtonClick(View v, int position) {
                super.onItemButtonClick(v, position);
                ArrayList<ItemData> items = adapter.getItems();
                // item is the object held in the list, so the setters in the change handler edit
                // it in place, and items.set stores that same reference back.
                ItemData item = items.get(position);

                LayoutInflater layoutInflater = LayoutInflater.from(BookmarkActivity.this);
                // With no parent passed, layout params on the layout's root element are not
                // applied; the dialog hosts the view instead.
                View view = layoutInflater.inflate(R.layout.custom_dialog_layout, null);

                // ダイアログを作成
                AlertDialog dialog = (new AlertDialog.Builder(BookmarkActivity.this))
                    .setView(view)
                    .create();

                // マップ位置の名前フィールド
                final EditText nameEdit = view.findViewById(R.id.mapNameEdit);
                nameEdit.setText(item.getName());
                // 緯度フィールド
                final EditText latEdit = view.findViewById(R.id.latEdit);
                // Rounds to six decimals for display: 35.68123456 becomes 35681234.56, Math.round
                // gives 35681235, and the field shows 35.681235.
                latEdit.setText(String.valueOf(Math.round(item.getLatLng().latitude * 1000000) / 1000000.0));
                // 経度フィールド
                final EditText lngEdit = view.findViewById(R.id.lngEdit);
                lngEdit.setText(String.valueOf(Math.round(item.getLatLng().longitude * 1000000) / 1000000.0));

                // 変更ボタン
                Button button = view.findViewById(R.id.changeLocationButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 変更ボタンのイベントハンドラ

                        double lat, lng;
                        try {
                            // 緯度フィールドから値を取得
                            lat = Double.parseDouble(AppUtils.firstNonEmpty(latEdit.getText().toString(), "0"));
                            // 経度フィールドから値を取得
                            lng = Double.parseDouble(AppUtils.firstNonEmpty(lngEdit.getText().toString(), "0"));
                        } catch (NumberFormatException e) {
                            // Text that is not a number changes nothing, and the dialog stays
                            // open for it to be corrected.
                            return;
                        }
                        // マップ位置の名前フィールドから値を取得
                        item.setName(nameEdit.getText().toString());
                        // An empty field goes through the "0" fallback and is saved as 0.
                        item.setLatLng(new LatLng(lat, lng));

                        // 変更したアイテムのデータを設定する
                        items.set(position, item);
                        // Only this row is rebound. The full list is then saved before the dialog
                        // closes.
                        adapter.notifyItemChanged(position);

                        saveItems(items);

                        // ダイアログを閉じる
                        dialog.dismiss();
                    }
                });

                // キャンセルボタン
                Button cancelButton = view.findViewById(R.id.cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // キャンセルボタンのイベントハンドラ

                        // ダイアログを閉じる
                        dialog.dismiss();
                    }
                });

                // ダイアログを表示する
                dialog.show();
            }
        };
        recyclerView.setAdapter(adapter);

        // Line Dividerを設定
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(this).getOrientation());
        // This second LinearLayoutManager is built only to read its default orientation, vertical,
        // which matches llm, so dividers go between rows.
        recyclerView.addItemDecoration(dividerDecoration);

        // 並べ替え機能実装
        ItemTouchHelper itemTouchHelper =
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

                // ItemTouchHelper calls onMove each time the dragged row passes another, so a long
                // drag moves and saves the list once per row crossed.
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder target) {
                    // ドラッグアンドドロップされた時の処理

                    if (from.getItemViewType() != target.getItemViewType()) {
                        // A move between holders whose view types differ is refused.
                        return false;
                    }

                    ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();

                    // アイテムのポジションを入れ替え
                    adapter.moveItem(from.getAdapterPosition(), target.getAdapterPosition());

                    // 変更した結果を保存する
                    saveItems(adapter.getItems());

                    // 移動したことを返す
                    return true;
                }

                // Either swipe direction deletes. The item and its position are captured first so
                // the snackbar action can reinsert it at that index and save again.
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // スワイプされた時の処理

                    // 消した位置を取得
                    final int position = viewHolder.getAdapterPosition();

                    // Adapterを取得
                    ItemListAdapter adapter = (ItemListAdapter) recyclerView.getAdapter();

                    // 消したデータを取っておく
                    ItemData item = adapter.getItem(position);

                    // Dataを削除
                    adapter.removeItem(position);

                    // 変更した結果を保存する
                    saveItems(adapter.getItems());

                    // 戻すボタンのSnackbarを表示
                    Snackbar snackbar =
                            Snackbar.make(recyclerView, getString(R.string.remove_item), Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.recover_item), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 戻すボタンを押された時の処理

                            BookmarkActivity.this.adapter.addItem(item, position);

                            // 変更した結果を保存する
                            saveItems(BookmarkActivity.this.adapter.getItems());
                        }
                    });

                    // Snackbarの文字色を指定
                    snackbar.setActionTextColor(Color.YELLOW);

                    // Snackbarを表示
                    snackbar.show();
                }
            });

        // Drag and swipe gestures have no effect on the list until this call attaches the helper.
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
}
