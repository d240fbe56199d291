/*
 * A dialog that lists colour names in a ListView through ColorPIckerAdapter.
 */
package org.jalronor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import org.jalronor.adapters.ColorPIckerAdapter;
import org.jalronor.tapurtupur.R;

public class ColorPicker extends Dialog {
    Context context;

    /**
     * Same order as Final.color, so a list position matches a palette entry.
     */
    public String[] color_label = { "BLACK","BLUE","CYAN","GRAY","GREEN","MAGENTA","RED","YELLOW" };
    
    public ColorPicker(Context context) {
        super(context);
        // Kept so that onCreate can build the adapter later.
        this.context = context;
        this.setTitle("Select Color");
   
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorpicker_list);
        ListView lview = (ListView) findViewById(R.id.colorpicker_listview);
        lview.setAdapter(new ColorPIckerAdapter(context, color_label));
    }
}
