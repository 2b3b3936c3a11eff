/*
 * Renders an array of menu labels as rows of the menu_item layout, reusing rows through a holder
 * stored in each row's tag. The entry "separator" becomes a thin coloured bar that is not
 * clickable. Position 6 gets a highlight colour, and every other entry is a plain titled row.
 */
package com.alrelin.edgecolornotification;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MenuAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * The same array is passed to super; getView reads entries from it by position.
     */
    private String[] datos;

    public MenuAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.datos = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MenuHolder holder;

        // Inflation and findViewById run only for a new row; a recycled row returns its holder
        // from the tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.menu_item, parent, false);

            holder = new MenuHolder();
            holder.txtTitle = (TextView) row.findViewById(R.id.menu_item_text);
            holder.background = (LinearLayout) row.findViewById(R.id.menu_item_background);

            row.setTag(holder);
        } else {
            holder = (MenuHolder) row.getTag();
        }

            String element  = datos[position];
        // A recycled row may have been a separator or the highlighted item, so it starts again
        // from the plain row of menu_item: no title, 48dp high, no background colour.
        holder.txtTitle.setText("");
        holder.background.getLayoutParams().height = Math.round(48 * context.getResources().getDisplayMetrics().density);
        holder.background.setBackgroundColor(Color.TRANSPARENT);
        if(element.equals("separator")){
            holder.background.setClickable(false);
            // This height is 20 raw pixels, while the normal row above is 48 dp scaled by density.
            // At density 2.0, for example, rows are 96 px but separators stay 20 px.
            holder.background.getLayoutParams().height = 20;
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.blue_grey_200));
        }
            else if(position==6){
            holder.background.setBackgroundColor(context.getResources().getColor(R.color.amber_A100));
            holder.txtTitle.setText(element);
            }
            else {
                holder.txtTitle.setText(element);
            }


        return row;
    }

    static class MenuHolder {
        LinearLayout background;
        TextView txtTitle;
    }
}
