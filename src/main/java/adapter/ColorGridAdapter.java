/*
 * Supplies a grid with one plain View per int colour in the array, in array order, filled with
 * that colour; getItem returns the colour boxed as an Integer and the id is the position.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * The colour swatches of the calculator's theme grid, one square per colour, in the order given.
 */
public class ColorGridAdapter extends BaseAdapter {
    private Context context;
    private int[] colors;

    public ColorGridAdapter(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View swatch = convertView;
        if (swatch == null) {
            swatch = new View(context);
            // Each cell is 48 dp tall (96 px at density 2.0) and as wide as its column; recycled
            // cells keep these params.
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            swatch.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        // Set on every bind because a recycled cell still shows its previous colour.
        swatch.setBackgroundColor(colors[position]);
        return swatch;
    }
}
