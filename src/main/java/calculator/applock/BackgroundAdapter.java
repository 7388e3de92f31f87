/*
 * Shows each BackgroundItem as a grid cell inflated from raw_item_background. Glide loads the
 * thumb when one is set, otherwise the path, center-cropped into the image. A download mark is
 * visible only while downloaded is false. The list is held by reference, so the caller's changes
 * appear after notifyDataSetChanged.
 */
package calculator.applock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import backgrounds.BackgroundItem;
import hider.calculator.photovault.R;

/**
 * Thumbnails of BackGroundsActivity's backgrounds. An online item not yet downloaded shows its
 * thumb and a download mark.
 */
public class BackgroundAdapter extends BaseAdapter {

    Context context;
    ArrayList<BackgroundItem> items;
    String assetFolder;

    public BackgroundAdapter(Context context, ArrayList<BackgroundItem> items, String assetFolder) {
        this.context = context;
        this.items = items;
        this.assetFolder = assetFolder;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.raw_item_background, parent, false);
        BackgroundItem item = items.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.ivBackgroundThumb);
        // Assets come as file:///android_asset/<assetFolder>/<name>, which Glide reads as they are.
        Glide.with(context).load(item.thumb != null ? item.thumb : item.path).centerCrop().into(image);
        // Set both ways on every bind so a recycled cell does not keep the previous item's mark.
        convertView.findViewById(R.id.tvBackgroundDownload).setVisibility(item.downloaded ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
