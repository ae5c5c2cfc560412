/*
 * Displays one inventory item as a card with its image, state, name, price and quality colour, and
 * can share that card as a picture. getView binds the widgets once, and inject fills them and
 * records the item that sharing later reads. A tap on Share renders the top panel into a bitmap,
 * stores it in the device's media store and hands the returned path to the share helper. Both
 * buttons close the dialog.
 */
package com.belbelix.caseopener.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.Utils;
import com.squareup.picasso.Picasso;

public class DialogShareInventory extends Dialog implements View.OnClickListener {

    private View buttonCancel;
    private View buttonShare;
    private Inventory inventory;
    private TextView gunState;
    private TextView gunName;
    private TextView gunPrice;
    private ImageView gunImage;
    private View qualityMark;
    private View mainView;

    public DialogShareInventory(Context context, Inventory inventory) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        inject(inventory);
    }

    public void inject(Inventory inventory) {
        this.inventory = inventory;

        // Picasso loads the image asynchronously from the app's assets folder, using the gun
        // type's image file name.
        Picasso.with(getContext())
                .load("file:///android_asset/guns/" + inventory.type.image)
                .into(gunImage);

        // The state line gets the stat-track label and a space as a prefix only for stat-track
        // items.
        String prefix = inventory.isStatTrack ? getContext().getString(R.string.is_stat_track) + " " : "";

        gunState.setText(prefix + getContext().getString(inventory.state.name));

        gunName.setText(inventory.type.name);

        // Formats with the default locale to two decimals, so a price of 3.5 shows as "$ 3.50".
        String price = String.format("$ %.2f", inventory.price);
        gunPrice.setText(price);

        // White quality uses the type's second colour; every other quality uses its first.
        if (inventory.getType().quality == GunQuality.WHITE) {
            qualityMark.setBackgroundResource(inventory.getType().quality.color2);
        } else {
            qualityMark.setBackgroundResource(inventory.getType().quality.color1);
        }
    }


    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_invenory, null);
        mainView = view.findViewById(R.id.top_panel);
        gunImage = ((ImageView) view.findViewById(R.id.gun_image));
        gunState = ((TextView) view.findViewById(R.id.gun_state));
        gunName = ((TextView) view.findViewById(R.id.gun_name));
        gunPrice = ((TextView) view.findViewById(R.id.gun_price));
        qualityMark = view.findViewById(R.id.quality_mark);
        buttonCancel = view.findViewById(R.id.button_cancel);
        buttonShare = view.findViewById(R.id.button_share);

        buttonCancel.setOnClickListener(this);
        buttonShare.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Sharing runs before dismiss, so the capture happens while the dialog is still showing.
        if (v.getId() == R.id.button_share) {
            shareInventory();
        }
        dismiss();
    }

    private void shareInventory() {
        final String path = saveImage(mainView);
        // insertImage returns null when the media store insert fails, and then nothing is shared.
        if (path == null) return;
        String prefix = inventory.isStatTrack ? " " + getContext().getString(R.string.is_stat_track) + " " : "";
        // The shared name puts the type name first, then the stat-track label, then the state,
        // unlike the card, which shows the label before the state on its own line.
        String itemName = inventory.getType().name + prefix + " " + getContext().getString(inventory.state.name);
        Utils.share(path,
                getContext().getString(R.string.sharing_title),
                getContext().getString(R.string.sharing_message, itemName),
                getContext());
    }

    private String saveImage(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out with a
        // non-zero width and height.
        Bitmap dst = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        view.draw(canvas);
        String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), dst, getContext().getString(R.string.app_name), getContext().getString(R.string.app_name));
        // Recycled after the insert, since the media store has written its own copy by then.
        dst.recycle();
        return path;
    }
}
