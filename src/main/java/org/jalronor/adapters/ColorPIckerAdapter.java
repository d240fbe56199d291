/*
 * Builds color-picker rows that pair each label in values with a swatch tinted by the entry at the
 * same index in Final.color, so that array must be at least as long as values.
 */
package org.jalronor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.jalronor.defines.Final;
import org.jalronor.tapurtupur.R;
import org.jalronor.views.RoundedImageView;

public class ColorPIckerAdapter extends ArrayAdapter<String> {
	private final Context context;
    private final String[] values;
   
    
     
    public ColorPIckerAdapter(Context context, String[] values) {
        super(context, R.layout.colorpicker_row, values);
        this.context = context;
        this.values = values;
        
    }
     
    /**
     * Inflates a fresh row on every call and ignores convertView, so no view is reused. Position n
     * shows values[n] beside a swatch filtered with Final.color[n].
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.colorpicker_row, parent, false);
         
        TextView txtTitle = (TextView) rowView.findViewById(R.id.colorlabel);
         
        RoundedImageView colorimage = (RoundedImageView) rowView.findViewById(R.id.coloricon);
        txtTitle.setText(values[position]);
        colorimage.setColorFilter(Final.color[position]);
        return rowView;
    }
}
