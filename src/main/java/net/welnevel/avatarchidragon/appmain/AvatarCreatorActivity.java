package net.welnevel.avatarchidragon.appmain;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The creator screen: shows the avatar, its layers and their items, and lets the user colour,
 * save, load and export the character. Slot 0 holds the current character.
 */
public class AvatarCreatorActivity extends AppCompatActivity {

    /**
     * The request code the export's save-document request is started with; onActivityResult writes
     * the JPG only for this code.
     */
    static final int REQUEST_SAVE_FILE = 12756;

    private Avatar mAvatar;
    private PurchasesController mPs;
    private LayerAdapter mAdapter;
    private AvatarSaveHandler mSaveHandler;
    private LayerItem mActiveItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_creator);

        mPs = new PurchasesController(this);
        mAvatar = new Avatar(getResources(), this, mPs);
        // Done before parseLayers, so that unbought pack items are left out of the parsed layers.
        if (mPs.hideUnpurchasedItemPacks()) {
            mAvatar.hideUnpurchasedItemPacks();
        }
        mAvatar.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the view of a drawn item carries its LayerItem
                LayerItem item = (LayerItem) v.getTag();
                Layer layer = (Layer) item.getParent();
                layer.setLastUsedItem(item);
                mAdapter.setActiveLayer(layer);
                setActiveLayerItem(item);
                // the same rule as LayerAdapter.lvl2ButtonPress: a drawn item that can be coloured
                findViewById(R.id.colorButton).setVisibility(item.isFullscreen || item.isInvisible()
                        ? View.INVISIBLE : View.VISIBLE);
            }
        });
        mAvatar.parseLayers();

        mSaveHandler = new AvatarSaveHandler(mAvatar, this, this);
        // START_LOAD continues the character kept in slot 0. START_RAND starts a random one. With
        // neither extra, the character starts as parsed.
        if (getIntent().getBooleanExtra("START_LOAD", false)) {
            mSaveHandler.loadSlot(0);
        } else if (getIntent().getBooleanExtra("START_RAND", false)) {
            mAvatar.randomize();
        }
        // A load or randomize may leave base empty. Base has no invisible item, so item 0 is a
        // real one to wear.
        Layer base = mAvatar.getLayerbyName("base");
        if (base.getActiveItem() == null) {
            base.addActiveItem(base.getItemList().get(0));
        }
        // Until an item is clicked, the colour button acts on the base item.
        setActiveLayerItem(base.getActiveItem());

        ViewGroup avatarView = findViewById(R.id.avatarView);
        mAvatar.setView(avatarView);
        avatarView.addView(mAvatar.prepareLayers());

        mAdapter = new LayerAdapter(mAvatar, this, mPs);
        RecyclerView itemList = findViewById(R.id.itemList);
        itemList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        itemList.setAdapter(mAdapter);

        LinearLayout layerButtons = findViewById(R.id.layerButtons);
        for (final Layer layer : mAvatar.mLayers) {
            if (layer.name.equals("base")) continue;
            // the layer's name stands beside its icon
            Button button = new Button(this);
            button.setCompoundDrawablesWithIntrinsicBounds(layer.getIcon(), null, null, null);
            button.setText(layer.name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.setActiveLayer(layer);
                }
            });
            layerButtons.addView(button);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume, not only in onCreate, so the bars are hidden again on return from
        // another screen.
        hide();
        // a pack may have been bought on the purchase screen: rebind the items' locks
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // slot 0 is the current character, shown and continued by MainActivity
        saveSlot(0);
    }

    /**
     * Hides the system bars: the creator runs full screen.
     */
    public void hide() {
        // With IMMERSIVE_STICKY, a swipe shows the bars only for a while, then they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Sets the item the colour button acts on.
     */
    public void setActiveLayerItem(LayerItem item) {
        mActiveItem = item;
    }

    public void onColorButtonClick(View view) {
        new CustomColorpickerDialog(mActiveItem, null, this, mAvatar, getString(R.string.color));
    }

    public void onAvatarColorButtonClick(View view) {
        // the base item shows the default colours, so the dialog can preview the new ones on it
        new CustomColorpickerDialog(mAvatar, mAvatar.getLayerbyName("base").getBitmap(), this, mAvatar,
                getString(R.string.avatar_color));
    }

    public void onSaveButtonClick(View view) {
        showSlots(true);
    }

    public void onLoadButtonClick(View view) {
        showSlots(false);
    }

    public void onExportButtonClick(View view) {
        new AvatarExportDialog(mAvatar, this).show();
    }

    private void saveSlot(int slot) {
        // the image saved is the avatar's bitmap: render it first
        mAvatar.generateImage();
        mSaveHandler.saveToSlot(slot);
    }

    /**
     * Shows the save slots with their images; a click saves into or loads from that slot.
     */
    private void showSlots(final boolean save) {
        LinearLayout slots = new LinearLayout(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(save ? R.string.save : R.string.load)
                .setView(slots)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Slots run from 1 to getSaveSlotNum(): slot 0 is never offered. That is 2 slots by
        // default and 4 with the save extension.
        for (int i = 1; i <= mPs.getSaveSlotNum(); i++) {
            final int slot = i;
            // each slot is its image with its number beneath
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 gives every slot column an equal share of the dialog's
            // width.
            column.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton button = new ImageButton(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // An empty slot leaves the button without a drawable.
            mSaveHandler.loadSlotImage(slot, button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (save) {
                        saveSlot(slot);
                    } else {
                        mSaveHandler.loadSlot(slot);
                        // the item selected before belongs to the old character
                        setActiveLayerItem(mAvatar.getLayerbyName("base").getActiveItem());
                        // the base item can be coloured, even if an invisible item hid the button
                        findViewById(R.id.colorButton).setVisibility(View.VISIBLE);
                        // The loaded character is redrawn and the item list rebound to its items.
                        mAvatar.update();
                        mAdapter.notifyDataSetChanged();
                    }
                    // The dialog closes after a save as well as after a load.
                    dialog.dismiss();
                }
            });
            TextView label = new TextView(this);
            label.setText(getString(R.string.slot, slot));
            label.setGravity(Gravity.CENTER);
            column.addView(button);
            column.addView(label);
            slots.addView(column);
        }
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled document request returns no data, and then nothing is written.
        if (requestCode == REQUEST_SAVE_FILE && resultCode == RESULT_OK && data != null) {
            // AvatarExportDialog set the export bitmap before asking for the document
            mAvatar.exportJPGImage(data.getData(), mAvatar.withWaterMark);
        }
    }
}
