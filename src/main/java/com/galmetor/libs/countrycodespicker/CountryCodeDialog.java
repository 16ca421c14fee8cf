/*
 * Shows a fixed table of countries as an AlertDialog list and reports the tapped one to a
 * listener. Each COUNTRIES row is {name, ISO code, dial code}. The adapter reads those columns by
 * index to build a row with a flag, the name and "+code". The click handler hands the same row
 * back in the order dial code, ISO code, name. setListener has to be called before a row is
 * tapped, because the handler calls the listener directly.
 */
package com.galmetor.libs.countrycodespicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the countries the app serves (those of STApplication.countryNames), each with its flag
 * from the assets (Flags/ISO.png) and its dial code. A tap hands the country to the listener and
 * closes the dialog.
 */
public class CountryCodeDialog extends DialogFragment {

    public interface OnCountrySelectedListener {
        /**
         * The argument order is the reverse of the COUNTRIES column order.
         */
        void onCountrySelected(String dialCode, String isoCode, String countryName);
    }

    /**
     * Row order is list order: the dialog's which index is used directly as the row index, so the
     * adapter position and the click index always name the same country.
     */
    private static final String[][] COUNTRIES = {
            {"Bahrain", "BH", "973"},
            {"Egypt", "EG", "20"},
            {"Iran (Islamic Republic of)", "IR", "98"},
            {"Kuwait", "KW", "965"},
            {"Oman", "OM", "968"},
            {"Qatar", "QA", "974"},
            {"Saudi Arabia", "SA", "966"},
            {"Turkey", "TR", "90"},
            {"United Arab Emirates", "AE", "971"}
    };

    private OnCountrySelectedListener listener;

    public void setListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setAdapter(new CountryAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For which = 1 this sends ("20", "EG", "Egypt").
                        listener.onCountrySelected(COUNTRIES[which][2], COUNTRIES[which][1], COUNTRIES[which][0]);
                        // Closes the dialog after reporting, so one tap selects exactly one
                        // country.
                        dismiss();
                    }
                })
                .create();
    }

    private class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return COUNTRIES.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the whole String[] row; a caller wanting one field must index it.
            return COUNTRIES[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the table is fixed and never reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds the row in code on every call instead of inflating a layout; convertView is
            // not reused.
            int padding = dp(12);
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            ImageView flag = new ImageView(getActivity());
            try {
                // The path is "Flags/" + ISO code + ".png", e.g. Flags/KW.png for Kuwait. A
                // missing file throws IOException, and the row is then shown without a flag.
                flag.setImageDrawable(Drawable.createFromStream(getActivity().getAssets().open("Flags/" + COUNTRIES[position][1] + ".png"), null));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // The flag sits in a fixed 32x24 dp box.
            row.addView(flag, new LinearLayout.LayoutParams(dp(32), dp(24)));

            TextView name = new TextView(getActivity());
            name.setText(COUNTRIES[position][0]);
            name.setPadding(padding, 0, padding, 0);
            // Width 0 with weight 1 makes the name take all the space between flag and code, which
            // pushes the code to the right edge.
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView code = new TextView(getActivity());
            code.setText("+" + COUNTRIES[position][2]);
            row.addView(code);
            return row;
        }

        private int dp(int value) {
            // Converts dp to pixels for the current display; e.g. at density 2.0, dp(12) is 24 px.
            // The int cast drops any fraction.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }
    }
}
