package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.screen.entity.ClingDeviceItem;

/**
 * Rows of found renderers, each showing the device's friendly name. Style 0 is the portrait
 * dialog (dark text on light), 1 the landscape popup (white text over the video).
 */
public class ClingDeviceAdapter extends ArrayAdapter<ClingDeviceItem> {
    private final int style;

    public ClingDeviceAdapter(Context context, int style) {
        // Resource 0 is never used, because getView always inflates item_cling_device itself.
        super(context, 0);
        this.style = style;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only rebound; a new row is inflated only when the list has
        // none to hand back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cling_device, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
        ClingDeviceItem item = getItem(position);
        nameView.setText(item.getDevice().getDetails().getFriendlyName());
        // The colour follows the fixed style: 1 gives white, and any other value gives the dark
        // colour.
        nameView.setTextColor(ContextCompat.getColor(getContext(), style == 1 ? R.color.white : R.color.bottom_text_dark));
        return convertView;
    }
}
